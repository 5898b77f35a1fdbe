// Stands in for Amazon's in-app purchasing answer to a purchase updates request (the SDK can't be
// had here): the user's receipts, all in one answer, and nothing revoked.
package com.amazon.inapp.purchasing;

import java.util.HashSet;
import java.util.Set;

public class PurchaseUpdatesResponse {

	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	private final String userId;
	private final Set<Receipt> receipts;
	private final Offset offset;

	PurchaseUpdatesResponse(String userId, Set<Receipt> receipts, Offset offset) {
		this.userId = userId;
		this.receipts = receipts;
		this.offset = offset;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		// This is always SUCCESSFUL here, where Amazon's can report FAILED.
		return PurchaseUpdatesRequestStatus.SUCCESSFUL;
	}

	public String getUserId() {
		return userId;
	}

	public Set<String> getRevokedSkus() {
		return new HashSet<String>();
	}

	public Set<Receipt> getReceipts() {
		return receipts;
	}

	public Offset getOffset() {
		return offset;
	}

	public boolean isMore() {
		return false;
	}
}
