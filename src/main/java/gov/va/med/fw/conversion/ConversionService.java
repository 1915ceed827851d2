package gov.va.med.fw.conversion;

/**
 * A service that converts objects between the web tier and the business tier.
 * Actions hold one, set by their configuration.
 */
public interface ConversionService {
}
