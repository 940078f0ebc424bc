/*
 * Mutable holder of five private fields: getter and setter pairs expose pickupSecond, threshold,
 * under and signal, each setter storing its argument unchanged, while enable has no accessor in
 * this class.
 */
package jp.minolio.ics.soft.jig;

public class SignalRule {
	private int pickupSecond;
	private int threshold;
	private boolean under;
	private int signal;
	private boolean enable;
	public int getPickupSecond() {
		return pickupSecond;
	}
	public void setPickupSecond(int pickupSecond) {
		this.pickupSecond = pickupSecond;
	}
	public int getThreshold() {
		return threshold;
	}
	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}
	public boolean isUnder() {
		return under;
	}
	public void setUnder(boolean under) {
		this.under = under;
	}
	public int getSignal() {
		return signal;
	}
	public void setSignal(int signal) {
		this.signal = signal;
	}

}
