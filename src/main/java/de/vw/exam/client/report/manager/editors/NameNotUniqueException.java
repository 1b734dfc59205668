package de.vw.exam.client.report.manager.editors;

/**
 * This exception is thrown when a name is not unique within its context in the meta data configuration editor.
 */
public class NameNotUniqueException extends Exception {

	/** unique identifier */
	private static final long serialVersionUID = -2462455343216818112L;

	/**
	 * Kept separately from the message so callers can read the context and name without parsing
	 * the text.
	 */
	private final String context;
	private final String ambiguousName;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            the context in which the ambiguous name occured
	 * @param ambiguousName
	 *            the name which leads to the ambiguous state
	 */
	public NameNotUniqueException(final String context, final String ambiguousName) {
		// A null context ends the message right after "not unique". For name X this gives: Name
		// "X" is not unique.
		super(new StringBuilder("Name \"").append(ambiguousName).append("\" is not unique").append(context == null ? "." : new StringBuilder(" within ").append(context).append(".").toString())
				.toString());

		this.context = context;
		this.ambiguousName = ambiguousName;
	}

	/**
	 * @return the ambiguousName
	 */
	public String getAmbiguousName() {
		return this.ambiguousName;
	}

	/**
	 * @return the context
	 */
	public String getContext() {
		return this.context;
	}
}
