package com.pelvador.crash.utils;

/**
 * Tells which app-hardening shell, if any, the app is packed with.
 */
public class ReinforcementUtil {
	/** Known shells and the entry class each one adds to the app. */
	private static final String[][] SHELLS = {
			{"360", "com.stub.StubApp"},
			{"TENCENT", "com.tencent.StubShell.TxAppEntry"},
			{"BANGCLE", "com.secneo.apkwrapper.ApplicationWrapper"},
			{"IJIAMI", "com.shell.SuperApplication"},
			{"BAIDU", "com.baidu.protect.StubApplication"},
			{"ALI", "com.ali.mobisecenhance.StubApplication"},
			{"NAGA", "com.nagapt.NagaApplication"}
	};

	public static String checkRFType() {
		for (String[] shell : SHELLS) {
			try {
				Class.forName(shell[1]);
				return shell[0];
			} catch (Throwable ignored) {
				// not packed with this shell
			}
		}
		return "NONE";
	}
}
