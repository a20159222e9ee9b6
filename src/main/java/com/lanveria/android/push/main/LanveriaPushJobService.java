/*
 * Each time the scheduled job runs, this starts LanveriaPushService with action code 107 and
 * reports the job finished.
 */
package com.lanveria.android.push.main;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.lanveria.android.push.utils.PushLog;

public class LanveriaPushJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        try {
            Intent intent = new Intent(this, LanveriaPushService.class);
            intent.putExtra("startServiceAction", 107);
            startService(intent);
            // Passing false means no reschedule, and onStartJob also returns false, so the system
            // treats the work as done at once. Any exception is only printed.
            jobFinished(jobParameters, false);
            PushLog.info("LanveriaPushJobService onStartJob");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        PushLog.info("LanveriaPushJobService onStopJob");
        return false;
    }
}
