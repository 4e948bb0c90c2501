/*
 * Static helpers that forward to Android framework calls for autofill, scroll factors,
 * notification builders, text layout justification, canvas clip-out regions and
 * text-classification intents. The helpers share no state and need no call order. The two autofill
 * value factories check for API level 26 and return null below it. The other helpers call their
 * framework method directly, and sendTextClassificationIntent checks the level only to choose how
 * to send. fillAutofillValues matches the values the platform supplies to the request's nodes by
 * key.
 */
package app.compat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.StaticLayout;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.view.textclassifier.TextClassification;
import autofill.AutofillRequest;
import autofill.AutofillValueHolder;
import autofill.AutofillValues;
import errors.NotImplementedException;

public abstract class PlatformCompat {
	/**
	 * If the request holds no nodes, the method returns before reading any value. Only text values
	 * are handled: a date, list or toggle value throws NotImplementedException and ends the loop,
	 * so entries after it are not visited.
	 */
	public static final void fillAutofillValues(AutofillRequest autofillRequest, SparseArray sparseArray) {
		if (autofillRequest.values.nodes.isEmpty()) {
			return;
		}
		int size = sparseArray.size();
		// Iterates by index rather than by key, so sparse keys such as 3 and 17 are both reached,
		// with i at 0 and 1.
		for(int i = 0; i < size; ++i) {
			int keyAt = sparseArray.keyAt(i);
			AutofillValue value = androidx.lifecycle.l_2.f(sparseArray.get(keyAt));
			if (value.isText()) {
				AutofillValues autofillValues = autofillRequest.values;
				value.getTextValue().toString();
				// A text value whose key matches a node is handed on, and later entries are still visited.
				if (autofillValues.nodes.get(keyAt) != null) {
					androidx.lifecycle.l_2.n();
				}
			} else if (value.isDate()) {
				throw new NotImplementedException("An operation is not implemented: b/138604541: Add onFill() callback for date");
			} else if (value.isList()) {
				throw new NotImplementedException("An operation is not implemented: b/138604541: Add onFill() callback for list");
			} else if (value.isToggle()) {
				throw new NotImplementedException("An operation is not implemented: b/138604541:  Add onFill() callback for toggle");
			}
		}
	}

	public static float getHorizontalScrollFactorCompat(ViewConfiguration viewConfiguration) {
		return viewConfiguration.getScaledHorizontalScrollFactor();
	}

	public static float getVerticalScrollFactorCompat(ViewConfiguration viewConfiguration) {
		return viewConfiguration.getScaledVerticalScrollFactor();
	}

	public static void applyBadgeIconTypeNone(Notification.Builder builder) {
		builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
	}

	public static void applyGroupAlertBehavior(Notification.Builder builder, int value) {
		builder.setGroupAlertBehavior(value);
	}

	public static final void applyJustificationMode(StaticLayout.Builder builder, int justificationMode) {
		builder.setJustificationMode(justificationMode);
	}

	public static final AutofillValueHolder toggleAutofillValue(boolean value) {
		// AutofillValue only exists from API level 26, so below that null is returned and the
		// caller gets no holder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return new AutofillValueHolder(AutofillValue.forToggle(value));
		} else {
			return null;
		}
	}

	public static final AutofillValueHolder textAutofillValue(CharSequence charSequence) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return new AutofillValueHolder(AutofillValue.forText(charSequence));
		} else {
			return null;
		}
	}

	public static AutofillId getViewAutofillId(View view) {
		return view.getAutofillId();
	}

	public static void clearSettingsText(Notification.Builder builder) {
		builder.setSettingsText(null);
	}

	public static void clearShortcutId(Notification.Builder builder) {
		builder.setShortcutId(null);
	}

	public static void clearTimeoutAfter(Notification.Builder builder) {
		builder.setTimeoutAfter(0L);
	}

	public static float getHorizontalScrollFactor(ViewConfiguration viewConfiguration) {
		return viewConfiguration.getScaledHorizontalScrollFactor();
	}

	public static float getVerticalScrollFactor(ViewConfiguration viewConfiguration) {
		return viewConfiguration.getScaledVerticalScrollFactor();
	}

	public static void sendTextClassificationIntent(Context context, TextClassification textClassification) {
		try {
			Intent intent = textClassification.getIntent();
			CharSequence charSequence = textClassification.getText();
			// The request code is the text's hash, or 0 when there is no text. With
			// FLAG_UPDATE_CURRENT, two classifications of the same text with a matching intent map
			// to one PendingIntent whose extras the later call replaces. FLAG_IMMUTABLE stops the
			// receiver from altering it.
			PendingIntent pendingIntent = PendingIntent.getActivity(
					context,
					charSequence != null ? charSequence.hashCode() : 0,
					intent,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
			);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				PendingIntentSender.send(pendingIntent);
			} else {
				pendingIntent.send();
			}
		} catch (PendingIntent.CanceledException exception) {
			// A cancelled PendingIntent surfaces as an unchecked throw, so this method declares no
			// checked exception.
			throw rethrow(exception);
		}
	}

	public static void startForegroundServiceCompat(Context context, Intent intent) {
		context.startForegroundService(intent);
	}

	/**
	 * Each clip-out helper returns the framework's result, which tells whether the resulting clip
	 * is non-empty.
	 */
	public static boolean clipOutPath(Canvas canvas, Path path) {
		return canvas.clipOutPath(path);
	}

	public static boolean clipOutRectFloats(Canvas canvas, float left, float top, float right, float bottom) {
		return canvas.clipOutRect(left, top, right, bottom);
	}

	public static boolean clipOutRectInts(Canvas canvas, int left, int top, int right, int bottom) {
		return canvas.clipOutRect(left, top, right, bottom);
	}

	public static boolean clipOutRect(Canvas canvas, Rect rect) {
		return canvas.clipOutRect(rect);
	}

	public static boolean clipOutRectF(Canvas canvas, RectF rect) {
		return canvas.clipOutRect(rect);
	}

	public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
		// Uses the constructor that takes a notification channel id, which was added in API level
		// 26.
		return new Notification.Builder(context, channelId);
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original exception is thrown unchanged. The
		// RuntimeException return type lets callers write throw rethrow(e), so the compiler treats
		// that path as ending.
		throw (T) thrown;
	}
}
