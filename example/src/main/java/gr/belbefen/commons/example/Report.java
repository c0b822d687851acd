/*
 * A resource holding only a department, which the application's mapper turns into the permission
 * reports-<department>.
 */
package gr.belbefen.commons.example;

import gr.belbefen.commons.web.authz.policy.AuthorizationResource;

public class Report extends AuthorizationResource {

	private final String department;

	public Report(String department) {
		this.department = department;
	}

	public String getDepartment() {
		return department;
	}
}
