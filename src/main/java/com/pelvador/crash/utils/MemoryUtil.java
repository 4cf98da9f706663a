package com.pelvador.crash.utils;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Reads the device's memory figures from /proc/meminfo.
 */
public class MemoryUtil {
	public static String getTotalMemory() {
		return readMemInfo("MemTotal");
	}

	public static String getAvailableMemory() {
		return readMemInfo("MemAvailable");
	}

	/**
	 * The value of one /proc/meminfo line, such as "3808764 kB", or "UNKNOWN".
	 */
	private static String readMemInfo(String name) {
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
			String line;
			while (null != (line = reader.readLine())) {
				if (line.startsWith(name + ":")) {
					return line.substring(name.length() + 1).trim();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "UNKNOWN";
	}
}
