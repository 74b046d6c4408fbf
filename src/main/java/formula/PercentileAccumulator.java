/*
 * Counts how many added values fall into each bin, where the bins are the values of the data
 * argument. The data grid is reused as scratch rows: 0 holds the counts, 1 holds the bins sorted
 * ascending, 2 holds the bins in their original order, and 3 holds the output. computeFrom
 * prepares these rows and feeds values to add, and writeResult then returns a column of size + 1
 * counts in the bins' original order.
 */
package formula;

import app.model.Cell;

class PercentileAccumulator extends StatAccumulator {
  CellValue result;

  CellValue dataArg;

  int count;

  int size;

  ValueCollector evaluator = new ValueCollector();

  Cell[] values;

  Cell[] valuesCopy;

  Cell[] counts;

  Cell[] output;

  /**
   * Maps each sorted bin's count back to the first original position with the same value. The
   * extra last slot counts values above every bin. A run with no values gives error 6.
   */
  final void writeResult(CellValue out) {
    if (out.type != 4) {
      if (count <= 0) {
        out.setError((short) 6);
        return;
      }
      for (int k = 0; k < size; k++) {
        if (counts[k].number > 0) {
          double val = values[k].number;
          for (int i = 0; i < size; i++) {
            if (valuesCopy[i].number == val) {
              output[i].number = counts[k].number;
              break;
            }
          }
        }
      }
      output[size].number = counts[size].number;
      out.allocateGrid(size + 1, 1);
      for (int i = 0; i <= size; i++) {
        Cell c = out.grid.getCell(i, 0);
        c.type = 1;
        c.number = output[i].number;
      }
    }
  }

  public final void reset() {
    count = 0;
  }

  /**
   * Finds the first sorted bin not less than val. For example, with bins 2 and 5, the value 3
   * counts in bin 5, and 7 lands in the extra slot at index size.
   */
  final void add(double val) {
    count++;
    int i;
    for (i = 0; i < size && val > values[i].number; i++) {
    }
    if (i != size) {
      counts[i].number += 1;
    } else {
      counts[i].number += 1;
    }
  }

  /**
   * The bins come from the argument after the result. They are read as an array, copied into rows
   * 1 and 2, and the counts are zeroed before the other arguments are accumulated.
   */
  public final void computeFrom(FormulaEvaluator ctx, CellValue[] args, int numArgs) {
    result = args[numArgs];
    dataArg = args[numArgs + 1];
    if (!dataArg.refresh()) {
      result.setError((short) 3);
      return;
    }
    evaluator.bindArray(ctx, args, numArgs + 1, 1);
    size = dataArg.grid.getCols();
    if (size > 0) {
      dataArg.grid.ensureSize(4, size + 1);
      dataArg.grid.ensureSize(2, size + 1);
      counts = dataArg.grid.getRow(0);
      values = dataArg.grid.getRow(1);
      valuesCopy = dataArg.grid.getRow(2);
      output = dataArg.grid.getRow(3);
      for (int i = 0; i < size; i++) {
        values[i].number = counts[i].number;
        valuesCopy[i].number = counts[i].number;
        counts[i].number = 0;
        output[i].number = 0;
      }
      counts[size].number = 0;
      output[size].number = 0;
      shellSort(dataArg.grid.getRow(1), size, false);
      ctx.accumulateRange(this, 1, numArgs);
    }
  }

  /**
   * Sorts the first count2 cells by number, ascending, or descending when desc is set, halving the
   * gap each pass.
   */
  private final void shellSort(Cell[] vals, int count2, boolean desc) {
    int gap = count2;
    do {
      gap /= 2;
      for (int g = gap; g < count2; g++) {
        Cell temp = vals[g];
        int j = g;
        while (vals[j - gap].number > temp.number ^ desc) {
          vals[j] = vals[j - gap];
          j -= gap;
          if (j < gap) {
            break;
          }
        }
        vals[j] = temp;
      }
    } while (gap > 1);
  }
}
