// Stand-in for the maker's log-reporting module, which no registry serves (see README).
package com.pelvador.logmanager;

public interface IReportCallbcak {
	void onComplete(boolean isSuccess);
}
