package plugin;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handler of the cancel channel: any call on it asks the running tag operation to stop, through
 * the flag that every tag operation is given, and replies true.
 */
class CancelOperationHandler implements p6.k_2.c_2 {
	private final AtomicBoolean cancelRequested;

	CancelOperationHandler(AtomicBoolean cancelRequested) {
		this.cancelRequested = cancelRequested;
	}

	@Override
	public void H(p6.j_2 call, p6.k_2.d_2 result) {
		cancelRequested.set(true);
		result.a(true);
	}
}
