package gov.va.med.fw.scheduling;

/**
 * Marks a trigger that is registered once and never replaced by a later registration of a trigger
 * with the same key.
 *
 * @see SchedulerConfigurator
 */
public interface ImmutableInitTrigger {
}
