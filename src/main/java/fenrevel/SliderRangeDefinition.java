package fenrevel;

/**
 * How AdvSlider shows the values from lowerBound up to, but not including, upperBound: each value
 * is multiplied by multiplier and written between prefix and suffix.
 */
public class SliderRangeDefinition {

	public double lowerBound;
	public double upperBound;
	public double multiplier;
	public String prefix;
	public String suffix;

	public SliderRangeDefinition(double lowerBound, double upperBound, double multiplier,
								String prefix, String suffix) {
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
		this.multiplier = multiplier;
		this.prefix = prefix;
		this.suffix = suffix;
	}
}
