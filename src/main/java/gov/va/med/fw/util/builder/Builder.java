package gov.va.med.fw.util.builder;

/**
 * Builds an object from an input.
 *
 * @param <I> the type of the input
 */
public interface Builder<I> {

	/**
	 * @param input the input
	 * @return the object built
	 * @throws BuilderException if the object cannot be built
	 */
	public Object build(I input) throws BuilderException;
}
