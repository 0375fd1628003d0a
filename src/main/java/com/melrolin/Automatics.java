/*
 * Turns the refresh preferences into WorkManager jobs. schedule maps the chosen interval to a
 * periodic RefreshWorker job named "periodicw", with constraints from the power, battery and
 * network settings. For the never setting it cancels that job instead. PowerConnectReceiver queues
 * a single charging-only refresh when power is connected, under the unique name "refresh" so
 * repeated plug-ins do not stack.
 */
package com.melrolin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class Automatics
{

	/**
	 * schedule maps these to periods of 1, 2, 8 and 24 hours, and maps never to cancelling the
	 * job.
	 */
	public enum interval
	{
		onehour, twohour, eighthour, nightly, never
	}

	/**
	 * Registers the unique periodic work "periodicw" from the current preferences. UPDATE applies
	 * changed constraints and intervals to the existing schedule without restarting its period.
	 */
	public static void schedule(Context context)
	{
		WorkManager workManager = WorkManager.getInstance();
		final Constraints.Builder constraintsBuilder = new Constraints.Builder();

		// Each enabled preference adds one constraint, and a disabled one leaves that requirement
		// off.
		if(Preferences.getRequirePowerAuto(context))
			constraintsBuilder.setRequiresCharging(true);
		if(Preferences.getRequireBatteryAuto(context))
			constraintsBuilder.setRequiresBatteryNotLow(true);
		if(Preferences.getRequireWifiAuto(context))
			constraintsBuilder.setRequiredNetworkType(NetworkType.UNMETERED);
		// Device idle is required on API 23 and above whatever the settings, so periodic refreshes
		// wait for the device to be idle.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			constraintsBuilder.setRequiresDeviceIdle(true);

		// Always set, so a refresh is held back while storage is low.
		constraintsBuilder.setRequiresStorageNotLow(true);

		interval inter = Preferences.getRefreshInterval(context);
		Data.Builder builder = new Data.Builder();
		// Each call stores the current time as "created_at" in the job's input data.
		builder.putLong("created_at", System.currentTimeMillis());
		Data data = builder.build();

		switch (inter)
		{
			// never lands here, and no periodic work is enqueued for it.
			default:
				// Removes the periodic job, and has no effect if none is scheduled.
				workManager.cancelUniqueWork("periodicw");
				break;
			case onehour:
				PeriodicWorkRequest.Builder periodicBuilder = new PeriodicWorkRequest.Builder(RefreshWorker.class, 1, TimeUnit.HOURS);
				periodicBuilder.setConstraints(constraintsBuilder.build());
				periodicBuilder.setInputData(data);
				workManager.enqueueUniquePeriodicWork("periodicw", ExistingPeriodicWorkPolicy.UPDATE, periodicBuilder.build());
				break;
			case twohour:
				PeriodicWorkRequest.Builder periodicBuilder2 = new PeriodicWorkRequest.Builder(RefreshWorker.class, 2, TimeUnit.HOURS);
				periodicBuilder2.setConstraints(constraintsBuilder.build());
				periodicBuilder2.setInputData(data);
				workManager.enqueueUniquePeriodicWork("periodicw", ExistingPeriodicWorkPolicy.UPDATE, periodicBuilder2.build());
				break;
			case eighthour:
				PeriodicWorkRequest.Builder periodicBuilder3 = new PeriodicWorkRequest.Builder(RefreshWorker.class, 8, TimeUnit.HOURS);
				periodicBuilder3.setConstraints(constraintsBuilder.build());
				periodicBuilder3.setInputData(data);
				workManager.enqueueUniquePeriodicWork("periodicw", ExistingPeriodicWorkPolicy.UPDATE, periodicBuilder3.build());
				break;
			case nightly:
				PeriodicWorkRequest.Builder periodicBuilder4 = new PeriodicWorkRequest.Builder(RefreshWorker.class, 24, TimeUnit.HOURS);
				periodicBuilder4.setConstraints(constraintsBuilder.build());
				periodicBuilder4.setInputData(data);
				workManager.enqueueUniquePeriodicWork("periodicw", ExistingPeriodicWorkPolicy.UPDATE, periodicBuilder4.build());
				break;
		}
	}

	public static class PowerConnectReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context context, Intent intent)
		{
			// Skips the refresh when external storage is unavailable.
			if(context.getExternalFilesDir(null) == null)
				return;

			// Ignores a null intent or any action other than power connected.
			if(intent != null && Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()))
			{
				Constraints.Builder builder = new Constraints.Builder();
				// Charging is required, so the work waits if the charger is unplugged before it
				// starts.
				builder.setRequiresCharging(true);
				Constraints constr = builder.build();
				OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RefreshWorker.class)
						.setConstraints(constr).addTag("refresh").build();
				// KEEP leaves a queued or running "refresh" job in place, so repeated plug events
				// queue at most one.
				WorkManager.getInstance().beginUniqueWork("refresh", ExistingWorkPolicy.KEEP, request)
						.enqueue();
			}
		}

	}
}
