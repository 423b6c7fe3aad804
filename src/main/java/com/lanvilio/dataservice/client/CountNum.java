/*
 * Holds mutable per-URL counts of live clients and of clients discarded for errors. It has no
 * synchronization of its own and relies on ConnectionManager's lock.
 */
package com.lanvilio.dataservice.client;

class CountNum {

	private int error;

	// 创建数
	private int created;

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}

	public int getCreated() {
		return created;
	}

	public void setCreated(int created) {
		this.created = created;
	}

	public void incCreated() {
		this.created++;
	}

	public void decCreated() {
		this.created--;
	}

	public void incError() {
		this.error++;
	}

	public void decError() {
		this.error--;
	}

	/**
	 * For example, 3 created and 2 errors give 5, the load figure that getMinClientUrl minimizes.
	 */
	public int getTotal() {
		return created + error;
	}
}
