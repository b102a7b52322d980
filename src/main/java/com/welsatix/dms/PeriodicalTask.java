/*
 * Defines one method for work that runs repeatedly and may throw anything.
 */
package com.welsatix.dms;

public interface PeriodicalTask {
	void runPeriodically() throws Throwable;
}
