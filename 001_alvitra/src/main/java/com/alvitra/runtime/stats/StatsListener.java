/*
 * Callback contract receiving a node's system environment and each runtime stats sample.
 */
package com.alvitra.runtime.stats;

public interface StatsListener  {
    void onSystemEnvironment(SystemEnvironment env);
    void onStats(RuntimeStats stats);
}
