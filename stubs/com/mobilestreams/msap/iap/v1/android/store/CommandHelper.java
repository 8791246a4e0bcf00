/*
 * Stand-in for the MSAP store SDK's CommandHelper, which the app's service runs: it carries out the
 * purchase commands sent to that service and broadcasts each answer. The stand-in store answers
 * unpaid: COMMAND_CREATE_PURCHASE fails unless a test made the next purchase pay.
 */
package com.mobilestreams.msap.iap.v1.android.store;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Queues each command on the main looper through the handler that start makes, then broadcasts the
 * answer to the app's own package; created purchases go into Query.purchases, where a later
 * completion finds them.
 */
public class CommandHelper {

	private static final String PREFIX = "com.mobilestreams.msap.iap.v1.android.CommandHelper.";
	private static final String COMMAND_CREATE_PURCHASE = PREFIX + "COMMAND_CREATE_PURCHASE";
	private static final String COMMAND_COMPLETE_PURCHASE = PREFIX + "COMMAND_COMPLETE_PURCHASE";
	private static final String EXTRA_USER = PREFIX + "EXTRA_USER";
	private static final String EXTRA_PRODUCT = PREFIX + "EXTRA_PRODUCT";
	private static final String EXTRA_PURCHASE = PREFIX + "EXTRA_PURCHASE";
	private static final String EXTRA_REFERENCE = PREFIX + "EXTRA_REFERENCE";

	static boolean payNext;

	private final Configuration configuration;
	private final Clock clock;
	private Handler handler;

	public CommandHelper(Configuration configuration, Clock clock) {
		this.configuration = configuration;
		this.clock = clock;
	}

	/** For tests: the next purchase created is paid. */
	public static void payNextPurchase() {
		payNext = true;
	}

	public void start() {
		handler = new Handler(Looper.getMainLooper());
	}

	/** Drops the answers not yet given. */
	public void stop() {
		handler.removeCallbacksAndMessages(null);
	}

	public boolean isCommandSupported(Intent intent) {
		return COMMAND_CREATE_PURCHASE.equals(intent.getAction())
				|| COMMAND_COMPLETE_PURCHASE.equals(intent.getAction());
	}

	public void handleCommand(final Intent command, int startId) {
		handler.post(new Runnable() {
			public void run() {
				answer(command);
			}
		});
	}

	private void answer(Intent command) {
		Intent answer;
		Purchase purchase = null;
		if (COMMAND_CREATE_PURCHASE.equals(command.getAction())) {
			answer = new Intent(PREFIX + "BROADCAST_CREATE_PURCHASE_FINISH");
			if (payNext) {
				payNext = false;
				purchase = new Purchase(UUID.randomUUID().toString(),
						(User) command.getParcelableExtra(EXTRA_USER),
						(Product) command.getParcelableExtra(EXTRA_PRODUCT),
						Purchase.STATUS_CREATED, 0, null);
				Query.purchases.add(purchase);
			}
			answer.putExtra(PREFIX + "EXTRA_STATUS", purchase != null);
			answer.putExtra(EXTRA_PURCHASE, purchase);
		} else {
			answer = new Intent(PREFIX + "BROADCAST_COMPLETE_PURCHASE_FINISH");
			Purchase sent = command.getParcelableExtra(EXTRA_PURCHASE);
			for (Purchase created : Query.purchases) {
				// Only a purchase still in the created state is completed, so completing it a
				// second time answers with failure and the sent purchase.
				if (created.id.equals(sent.id) && created.status.equals(Purchase.STATUS_CREATED))
					purchase = created;
			}
			if (purchase != null) {
				purchase.status = Purchase.STATUS_COMPLETED;
				purchase.successTime = clock.currentTimeMillis();
				purchase.deliverable = new Deliverable();
			}
			answer.putExtra(PREFIX + "EXTRA_STATUS", purchase != null);
			answer.putExtra(EXTRA_PURCHASE, purchase != null ? purchase : sent);
			answer.putExtra(EXTRA_USER, (User) command.getParcelableExtra(EXTRA_USER));
			answer.putExtra(EXTRA_REFERENCE, command.getStringExtra(EXTRA_REFERENCE));
		}
		answer.setPackage(configuration.getContext().getPackageName());
		configuration.getContext().sendBroadcast(answer);
	}
}
