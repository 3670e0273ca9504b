/*
 * Empty abstract supertype that the event classes extend; it holds no state or behavior.
 */
package taldevex.com.echo.event;

public abstract class BaseEvent {}
