package main;

public final class LabeledValue
{

  protected String value;

  protected String name;

  protected String hint;

  /**
   * The third argument is accepted but not stored.
   */
  public LabeledValue(final String name, final String value, final String ignored, final String hint)
  {
    this.value = value;
    this.name = name;
    this.hint = hint;
  }

}
