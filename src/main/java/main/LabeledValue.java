package main;

public final class LabeledValue
{

  protected String value;

  protected String name;

  protected String hint;

  /**
   * The third argument is accepted but not stored.
   */
  public LabeledValue(final String n, final String v, final String k, final String p)
  {
    this.value = v;
    this.name = n;
    this.hint = p;
  }

}
