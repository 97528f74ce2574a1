/*
 * Picks a parallel job count from CPU count, free memory above a reserve, and thermal status,
 * never returning less than one.
 */
package io.github.calbevik.scda;

import android.os.PowerManager;

/** Memory-aware job chooser. Thermal status only throttles downward. */
final class BuildJobs {

    static final long MIB = 1024L * 1024L;

    static int choose(int processors, long availableRam, long threshold, int thermal) {
        int cpu = Math.max(1, processors - 1);
        long reserve = Math.max(768 * MIB, threshold);
        // Each job is budgeted 512 MiB after the reserve: 8 processors, 4096 MiB free, 512 MiB
        // threshold gives cpu 7, reserve 768, (4096-768)/512 = 6 jobs; RAM below the reserve goes
        // negative and clamps to 1.
        int mem = (int) Math.max(1, Math.min(cpu, (availableRam - reserve) / (512 * MIB)));
        // Severe or worse returns 1 regardless of memory; moderate halves cpu, so the example
        // above becomes min(3, 6) = 3.
        if (thermal >= PowerManager.THERMAL_STATUS_SEVERE) {
            return 1;
        }
        if (thermal >= PowerManager.THERMAL_STATUS_MODERATE) {
            cpu = Math.max(1, cpu / 2);
        }
        return Math.min(cpu, mem);
    }
}
