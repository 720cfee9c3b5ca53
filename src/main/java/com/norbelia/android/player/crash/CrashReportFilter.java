/*
 * Accepts only names ending in .cr, the suffix that saveCrashInfoToFile gives reports, so the
 * directory listing returns just crash reports.
 */
package com.norbelia.android.player.crash;

import java.io.File;
import java.io.FilenameFilter;

final class CrashReportFilter implements FilenameFilter {

	final CrashReporter reporter;

	CrashReportFilter(CrashReporter crashreporter) {
		this.reporter = crashreporter;
	}

	@Override
	public final boolean accept(File dir, String name) {
		return name.endsWith(".cr");
	}
}
