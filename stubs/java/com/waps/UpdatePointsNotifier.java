package com.waps;

/**
 * Stand-in for the points wall's callback: told the account's balance, or that asking failed.
 */
public interface UpdatePointsNotifier {
	void getUpdatePoints(String currency, int points);

	void getUpdatePointsFailed(String error);
}
