/*
 * Records a one-time cancellation and then notifies an optional listener and an Android
 * CancellationSignal. cancel calls them outside the lock but sets inProgress while it does, so
 * setOnCancelListener waits until those callbacks finish before it swaps the listener. A listener
 * set after cancellation runs at once.
 */
package app.util;

import android.os.CancellationSignal;

public final class CancellationTracker
{
	private boolean canceled;
	private CancellationTracker.OnCancelListener listener;
	private Object cancellationSignal;
	private boolean inProgress;

	/**
	 * Must be called while holding this object's monitor, because wait releases it; the loop
	 * repeats until cancel clears inProgress.
	 */
	private void waitWhileInProgress()
	{
		while (inProgress)
		{
			try
			{
				this.wait();
			}
			catch (InterruptedException ignored)
			{ /* ignored */
			}
		}

	}

	public void cancel()
	{
		OnCancelListener listener;
		Object cancellationSignal;
		synchronized (this)
		{
			if (canceled)
			{
				return;
			}

			canceled = true;

			inProgress = true;
			listener = this.listener;
			cancellationSignal = this.cancellationSignal;
		}

		try
		{
			if (listener != null)
			{
				listener.onCancel();
			}

			if (cancellationSignal != null)
			{
				((CancellationSignal)cancellationSignal).cancel();
			}
		}
		finally
		{
			synchronized (this)
			{
				inProgress = false;
				this.notifyAll();
			}
		}

	}

	public boolean isCanceled()
	{
		synchronized (this)
		{
			return canceled;
		}
	}

	public void setOnCancelListener(OnCancelListener listener)
	{
		synchronized (this)
		{
			waitWhileInProgress();

			if (this.listener == listener)
			{
				return;
			}

			this.listener = listener;
			if (!canceled || listener == null)
			{
				return;
			}
		}

		listener.onCancel();
	}

	public interface OnCancelListener
	{
		void onCancel();
	}
}
