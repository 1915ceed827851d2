package gov.va.med.fw.service;

import gov.va.med.fw.util.builder.Builder;

/**
 * How a message is processed: the builder that makes its payload, and the name of the service
 * bean and of its method that the payload is passed to.
 */
public class ServiceDescriptor {

	private Builder builder = null;

	private String serviceName = null;

	private String methodName = null;

	/**
	 * @return the builder of the payload
	 */
	public Builder getBuilder() {
		return builder;
	}

	/**
	 * @param builder the builder of the payload
	 */
	public void setBuilder(Builder builder) {
		this.builder = builder;
	}

	/**
	 * @return the bean name of the service
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @param serviceName the bean name of the service
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * @return the name of the service method
	 */
	public String getMethodName() {
		return methodName;
	}

	/**
	 * @param methodName the name of the service method
	 */
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
}
