// Stand-in for the host (Forge), not part of the mod: the plain event bus behind IEventBus.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    // Listeners in the order they were added; copy-on-write, so a listener may add or remove
    // listeners while an event is being posted.
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** One way of taking an event; it ignores events that are not of its type. */
    private interface Handler {
        void handle(Event event);
    }

    /** A handler with what it was added for (a class, an object or a consumer), for unregister. */
    private record Listener(Object target, Handler handler) {
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new Listener(listener, new ConsumerHandler(listener)));
    }

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        List<Listener> found = new ArrayList<>();
        Method[] methods = type.getDeclaredMethods();
        // Declared methods come in no fixed order; by name, the call order is the same every run.
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method method : methods) {
            if (!method.isAnnotationPresent(SubscribeEvent.class)) {
                continue;
            }
            if (Modifier.isStatic(method.getModifiers()) != isClass) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " must be "
                        + (isClass ? "static when its class is registered" : "non-static when an object is registered"));
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take one event");
            }
            method.setAccessible(true);
            found.add(new Listener(target, new MethodHandler(isClass ? null : target, method, parameters[0])));
        }
        if (found.isEmpty()) {
            throw new IllegalArgumentException(type.getName() + " has no @SubscribeEvent methods to register");
        }
        listeners.addAll(found);
    }

    @Override
    public void unregister(Object target) {
        listeners.removeIf(listener -> listener.target() == target);
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (event.isCanceled()) {
                break;
            }
            listener.handler().handle(event);
        }
        return event.isCanceled();
    }

    /**
     * What register and addListener have added, in order, one entry per class, object or consumer
     * (stand-in only: the loader uses it to remove its previous load's listeners).
     */
    public List<Object> targets() {
        List<Object> targets = new ArrayList<>();
        for (Listener listener : listeners) {
            if (targets.stream().noneMatch(known -> known == listener.target())) {
                targets.add(listener.target());
            }
        }
        return targets;
    }

    /** A @SubscribeEvent method: its parameter type says which events it takes. */
    private record MethodHandler(Object instance, Method method, Class<?> eventType) implements Handler {
        @Override
        public void handle(Event event) {
            if (!eventType.isInstance(event)) {
                return;
            }
            try {
                method.invoke(instance, event);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot call " + method, e);
            } catch (InvocationTargetException e) {
                // The listener's own exception goes on to whoever posted the event.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException runtime) {
                    throw runtime;
                }
                if (cause instanceof Error error) {
                    throw error;
                }
                throw new RuntimeException(cause);
            }
        }
    }

    /**
     * A consumer from addListener. A lambda or method reference does not show the event type it
     * takes, so the first event of each class is simply handed to it: a consumer of another type
     * fails the cast at its own entry (the erased accept(Object) casts before anything else runs),
     * and that answer is remembered for the event class. A ClassCastException from inside the
     * listener's body is the listener's own and propagates.
     */
    private static final class ConsumerHandler implements Handler {
        private final Consumer<Event> consumer;
        private final Map<Class<?>, Boolean> takes = new ConcurrentHashMap<>();

        @SuppressWarnings("unchecked")
        ConsumerHandler(Consumer<? extends Event> consumer) {
            this.consumer = (Consumer<Event>) consumer;
        }

        @Override
        public void handle(Event event) {
            Boolean known = takes.get(event.getClass());
            if (Boolean.FALSE.equals(known)) {
                return;
            }
            if (known != null) {
                consumer.accept(event);
                return;
            }
            try {
                consumer.accept(event);
            } catch (ClassCastException e) {
                if (!failedAtEntry(e, event)) {
                    throw e;
                }
                takes.put(event.getClass(), false);
                return;
            }
            takes.put(event.getClass(), true);
        }

        // The cast at the consumer's entry failed when the exception is about this event's class
        // and its top frame is the consumer's own accept method, or this method when that frame
        // is hidden (lambda classes are hidden classes, left out of stack traces by default).
        private boolean failedAtEntry(ClassCastException e, Event event) {
            String message = e.getMessage();
            StackTraceElement[] trace = e.getStackTrace();
            if (message == null || trace.length == 0
                    || !message.startsWith("class " + event.getClass().getName() + " cannot be cast")) {
                return false;
            }
            StackTraceElement top = trace[0];
            boolean consumerEntry = top.getClassName().equals(consumer.getClass().getName())
                    && top.getMethodName().equals("accept");
            boolean hiddenEntry = top.getClassName().equals(ConsumerHandler.class.getName())
                    && top.getMethodName().equals("handle");
            return consumerEntry || hiddenEntry;
        }
    }
}
