/*
 * Running product that starts at 1; writeResult reports 0, not 1, when no value was added.
 */
package formula;

final class ProductAccumulator2 extends StatAccumulator {
	boolean seen;
	double product;

	final void add(double number) {
		product *= number;
		seen = true;
	}

	@Override
	final void writeResult(CellValue result) {
		double total = seen ? product : 0.0;
		result.type = 1;
		result.number = total;
	}

	@Override
	public final void reset() {
		seen = false;
		product = 1.0;
	}
}
