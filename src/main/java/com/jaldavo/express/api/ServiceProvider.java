/*
 * Hands out one shared instance of each service class, created on first request. Since each
 * service keeps its own HttpClient through BaseService.getClient, all callers of a given service
 * share that client.
 */
package com.jaldavo.express.api;

public class ServiceProvider {

	/**
	 * Each field stays null until its getter first runs, then keeps that instance for the life of
	 * the process.
	 */
	private static AddressService addressService;
	private static BranchService branchService;
	private static UserService userService;
	private static OrderService orderService;
	private static BillService billService;

	public static AddressService getAddressService() {
		if (addressService == null) {
			addressService = new AddressService();
		}
		return addressService;
	}

	public static BranchService getBranchService() {
		if (branchService == null) {
			branchService = new BranchService();
		}
		return branchService;
	}

	public static OrderService getOrderService() {
		if (orderService == null) {
			orderService = new OrderService();
		}
		return orderService;

	}

	public static UserService getUserService() {
		if (userService == null) {
			userService = new UserService();
		}
		return userService;
	}

	public static BillService getBillService() {
		if (billService == null) {
			billService = new BillService();
		}
		return billService;
	}
}
