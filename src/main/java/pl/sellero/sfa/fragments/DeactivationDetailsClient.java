package pl.sellero.sfa.fragments;

/**
 * Process-wide holder of the customer whose deactivation details were shown last, so the details
 * screen can filter its report by that customer.
 */
public class DeactivationDetailsClient {

	private static DeactivationDetailsClient instance;

	private String clientID;

	public static DeactivationDetailsClient getInstance() {
		if (instance == null) {
			instance = new DeactivationDetailsClient();
		}
		return instance;
	}

	/**
	 * Null until a customer is set.
	 */
	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}
}
