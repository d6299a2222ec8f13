/*
 * Stand-in for the platform's management API, which can't be had: a StandardMBean over the
 * interface T whose MBeanInfo takes descriptions, parameter names and impact from the Attribute,
 * Operation and Parameter annotations of that interface.
 */
package ru.alrevia.esb.platform.base.management.core.api;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

public class AnnotatedMBean<T> extends StandardMBean {
	protected AnnotatedMBean(Class<T> mbeanInterface) throws NotCompliantMBeanException {
		super(mbeanInterface);
	}

	@Override
	protected String getDescription(MBeanAttributeInfo info) {
		Method getter = method((info.isIs() ? "is" : "get") + info.getName(), new MBeanParameterInfo[0]);
		Attribute attribute = getter == null ? null : getter.getAnnotation(Attribute.class);
		return attribute == null ? super.getDescription(info) : attribute.desc();
	}

	@Override
	protected String getDescription(MBeanOperationInfo info) {
		Operation operation = operation(info);
		return operation == null ? super.getDescription(info) : operation.desc();
	}

	@Override
	protected int getImpact(MBeanOperationInfo info) {
		Operation operation = operation(info);
		return operation == null ? super.getImpact(info) : operation.impact();
	}

	@Override
	protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
		Parameter parameter = parameter(op, sequence);
		return parameter == null ? super.getParameterName(op, param, sequence) : parameter.name();
	}

	@Override
	protected String getDescription(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
		Parameter parameter = parameter(op, sequence);
		return parameter == null ? super.getDescription(op, param, sequence) : parameter.desc();
	}

	private Operation operation(MBeanOperationInfo info) {
		Method method = method(info.getName(), info.getSignature());
		return method == null ? null : method.getAnnotation(Operation.class);
	}

	private Parameter parameter(MBeanOperationInfo info, int sequence) {
		Method method = method(info.getName(), info.getSignature());
		if (method != null) {
			for (Annotation annotation : method.getParameterAnnotations()[sequence]) {
				if (annotation instanceof Parameter) {
					return (Parameter) annotation;
				}
			}
		}
		return null;
	}

	// The interface method with this name and these parameter types
	private Method method(String name, MBeanParameterInfo[] signature) {
		Object[] types = Arrays.stream(signature).map(MBeanParameterInfo::getType).toArray();
		for (Method method : getMBeanInterface().getMethods()) {
			if (method.getName().equals(name)
					&& Arrays.equals(Arrays.stream(method.getParameterTypes()).map(Class::getName).toArray(), types)) {
				return method;
			}
		}
		return null;
	}
}
