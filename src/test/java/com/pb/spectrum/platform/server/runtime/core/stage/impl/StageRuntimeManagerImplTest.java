/*
 * Drives StageRuntimeManagerImpl directly, without a server: dynamic proxies stand in for its
 * event dispatcher and lock factory, and each test builds registrations by hand with one output
 * port whose field type is the part that varies. Fired events are gathered in a list so the tests
 * can check what was announced and in what order. The setup sets both collaborators before calling
 * start().
 */
package com.pb.spectrum.platform.server.runtime.core.stage.impl;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.stage.metadata.ConcreteFieldType;
import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.api.persistence.lock.LockFactory;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.config.api.stage.DataflowStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRegisteredException;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageRegisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageUnregisteredEvent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The stage registry: a second registration of a name must have an equivalent interface unless it is an update;
 * service stages get the Status outputs; unregistering removes the stage and says so.
 */
class StageRuntimeManagerImplTest
{
	/**
	 * Every Event passed to fireEvent, in firing order; JUnit makes a new test instance per test
	 * method, so each test starts with an empty list.
	 */
	private final List<Event> events = new ArrayList<>();
	private final StageRuntimeManagerImpl registry = new StageRuntimeManagerImpl();

	@BeforeEach
	void start()
	{
		// a dispatcher that keeps what is fired
		registry.setEventDispatcher(proxy(ProductEventRuntimePublisher.class,
				(proxy, method, args) -> "fireEvent".equals(method.getName()) ? events.add((Event) args[0]) : null));
		// Every call to any LockFactory method returns a new ReentrantLock, whatever its
		// arguments.
		registry.setLockFactory(proxy(LockFactory.class, (proxy, method, args) -> new ReentrantLock()));
		registry.start();
	}

	@Test
	void aSecondRegistrationMustHaveAnEquivalentInterfaceUnlessItIsAnUpdate() throws Exception
	{
		// The first registration of "Upper" fires one StageRegisteredEvent; repeating it with the
		// same string field is accepted without a second event.
		registry.register(registration("Upper", false, "string"), false);
		assertDoesNotThrow(() -> registry.register(registration("Upper", false, "string"), false));
		assertEquals(1, events.size(), "only the first registration is announced");
		// Same name, output field now integer, not an update: the interfaces differ, so the
		// registration is refused.
		assertThrows(StageRegisteredException.class, () -> registry.register(registration("Upper", false, "integer"), false));

		// With update=true the differing interface replaces the stored one, and the second event
		// reports isUpdate().
		registry.register(registration("Upper", false, "integer"), true);
		assertTrue(((StageRegisteredEvent) events.get(1)).isUpdate());
		// the updated interface is now the one a registration must match
		assertDoesNotThrow(() -> registry.register(registration("Upper", false, "integer"), false));
		// The original string interface now counts as different and is refused.
		assertThrows(StageRegisteredException.class, () -> registry.register(registration("Upper", false, "string"), false));
		// "Upper" was registered with service=false, so its output schema gets no Status field.
		assertFalse(registry.getRegisteredStage("Upper").getMetadata().getStageInterface().getOutputPorts().get(0).getSchema()
				.hasField("Status"), "not a service");
	}

	@Test
	void aServiceStageGetsTheStatusOutputsOnceAndUnregisteringRemovesIt() throws Exception
	{
		StageRegistration service = registration("Svc", true, "string");
		// Status is added by hand before registering, to show the registry does not add it a
		// second time.
		service.getMetadata().getStageInterface().getOutputPorts().get(0).getSchema().addField(field("Status", "string"));
		registry.register(service, false);
		// Status follows the stage's own field, then its Code and Description subfields, and
		// appears once although the registration already held it.
		assertEquals(Arrays.asList("name", "Status", "Status.Code", "Status.Description"), new ArrayList<>(
				registry.getRegisteredStage("Svc").getMetadata().getStageInterface().getOutputPorts().get(0).getSchema().getFieldNames()));
		// The registration passed in is changed in place: its schema now has the same 4 entries
		// the registry reports.
		assertEquals(4, service.getMetadata().getStageInterface().getOutputPorts().get(0).getSchema().getFields().size());
		// A new Svc registration without the hand-added Status still counts as equivalent.
		assertDoesNotThrow(() -> registry.register(registration("Svc", true, "string"), false), "same service again");

		registry.unregister("Svc");
		assertNull(registry.getRegisteredStage("Svc"));
		// The last fired event is the unregistration, and it names the stage.
		assertEquals("Svc", ((StageUnregisteredEvent) events.get(events.size() - 1)).getStageName());
		// Validating the settings of a stage that is no longer registered reports failure rather
		// than throwing.
		assertFalse(registry.validateStageSettings("Svc", "the Svc stage", null).isSuccess());
	}

	/**
	 * Builds a registration whose interface has one output port "out" holding one field "name" of
	 * outputType; service decides whether the registry adds the Status outputs.
	 */
	private static StageRegistration registration(String name, boolean service, String outputType)
	{
		Port out = new Port();
		out.setName("out");
		out.getSchema().addField(field("name", outputType));
		StageMetadata metadata = new StageMetadata();
		metadata.setName(name);
		metadata.setService(service);
		metadata.setStageInterface(new StageInterface());
		metadata.getStageInterface().getOutputPorts().add(out);
		return new StageRegistration(metadata, new DataflowStageRegistrationConfiguration(null));
	}

	private static <T> T proxy(Class<T> type, InvocationHandler handler)
	{
		// The proxy implements only type, is loaded by type's own class loader, and sends every
		// method call to handler.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
	}

	private static Field field(String name, String type)
	{
		// A schema field of the named concrete type, such as "string" or "integer".
		Field field = new Field();
		field.setName(name);
		field.setType(new ConcreteFieldType(type));
		return field;
	}
}
