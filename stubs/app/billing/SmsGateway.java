/*
 * Stand-in for the SMS billing gateway the game would use to send its activation messages.
 * It sends nothing: every send answers "not sent" (unpaid). Only a test's own call to
 * setSentForTest may make sends answer "sent"; no start option, setting or property does.
 */
package app.billing;

public final class SmsGateway {
	private static boolean sent;

	private SmsGateway() {
	}

	/** Sends one message for the given offer; true when it was sent (paid). */
	public static boolean send(int offer) {
		return sent;
	}

	/** For tests only: makes the following sends answer "sent" (true) or "not sent" (false). */
	public static void setSentForTest(boolean value) {
		sent = value;
	}
}
