package gr.belbefen.commons.example;

import gr.belbefen.commons.web.authz.policy.AuthorizationRequirementMapper;
import gr.belbefen.commons.web.authz.policy.PermissionAuthorizationRequirement;

import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * The caller's part: a web application that scans the library and hands in its requirement mapper.
 */
@SpringBootApplication(scanBasePackages = "gr.belbefen.commons")
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	/**
	 * A report of a department needs the permission "reports-" plus that department.
	 */
	@Bean
	public AuthorizationRequirementMapper reportRequirementMapper() {
		return (resource, isProtected, permissions) ->
				new PermissionAuthorizationRequirement(List.of("reports-" + ((Report) resource).getDepartment()), false);
	}
}
