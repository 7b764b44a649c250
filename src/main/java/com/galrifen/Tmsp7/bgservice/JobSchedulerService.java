/*
 * Runs each scheduled job on an AsyncTask that pings the Cordova location callback and restarts
 * the location alarm, then reports the job finished. The job parameters are carried from
 * onStartJob through the task so that jobFinished can be called after the background work.
 */
package com.galrifen.Tmsp7.bgservice;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.util.Log;

import com.galrifen.Tmsp7.baidulocation.ClientApplication;

import org.apache.cordova.PluginResult;

public class JobSchedulerService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("JobSchedulerService", "onStartJob: start");
        new MonitorAsyncTask().execute(params);
        // Returning true tells the scheduler that work continues on another thread, so the job
        // stays active until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("JobSchedulerService", "onStopJob: running");
        // Returning false asks the scheduler not to reschedule a job stopped early.
        return false;
    }

    private class MonitorAsyncTask extends AsyncTask<JobParameters, Void, String> {
        private JobParameters mJobParameters;

        @Override
        protected String doInBackground(JobParameters... jobParameters) {
            Log.d("JobSchedulerService", "doInBackground: running");
            this.mJobParameters = jobParameters[0];
            // When a callback is stored, an OK result with keepCallback true is sent, so the
            // JavaScript side gets a tick and the same callback stays usable for later results.
            if (LongRunningService.lbsCallBack != null) {
                PluginResult dataResult = new PluginResult(PluginResult.Status.OK);
                dataResult.setKeepCallback(true);
                LongRunningService.lbsCallBack.sendPluginResult(dataResult);
            }
            // Runs whether or not a callback exists, passing the stored timer value to restart the
            // alarm.
            ClientApplication.getInstance().startLBSAlarm(LongRunningService.lbsCallBackTimer);
            return null;
        }

        @Override
        protected void onPostExecute(String string) {
            Log.d("JobSchedulerService", "onPostExecute: running");
            super.onPostExecute(string);
            // Runs on the main thread after doInBackground has stored mJobParameters; false means
            // the job is not rescheduled.
            jobFinished(this.mJobParameters, false);
        }
    }
}
