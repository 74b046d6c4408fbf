/*
 * Multiplies complex values together. A plain number scales both parts. An array operand is
 * evaluated into tmp, and its first row is read as real part, imaginary part and flag bits, with
 * the flag bits ORed together. The first error seen is kept: an error value supplies its own code,
 * and any other type gives 6. The three-argument evaluate must run first, since it sets ctx and
 * tmp's context before collectRange is handed this accumulator. finish then writes a one-row,
 * three-cell array.
 */
package formula;

import app.model.Cell;

class ComplexProduct extends FunctionBase2 {
   double real;
   double imag;
   int flags;
   int count;
   short errorCode;
   /**
    * Scratch value, reused to decode each array operand and to build the result array.
    */
   CellValue tmp;
   FormulaEvaluator ctx;

   ComplexProduct() {
      tmp = new CellValue(null, null);
   }

   @Override
   final void evaluate(FormulaEvaluator evaluator, CellValue operand) {
      // Scaling by a real n: (a + bi)·n = an + bni.
      if (operand.type == 1) {
         real *= operand.number;
         imag = operand.number * imag;
         count++;
         return;
      }
      if (operand.type == 2) {
         if (!ArrayEvaluator.evaluateArray(evaluator, operand, tmp)) {
            if (errorCode == 0)
               errorCode = 6;
            return;
         }
         Cell[] parts = tmp.grid.getRow(0);
         // Full complex product, using the old real part in both lines: (1 + 2i)(3 + 4i) gives 1·3
         // − 2·4 = −5 and 1·4 + 2·3 = 10.
         double newReal = real * parts[0].number - imag * parts[1].number;
         imag = real * parts[1].number + imag * parts[0].number;
         real = newReal;
         flags |= (int) parts[2].number;
         count++;
         return;
      }
      if (operand.type == 4) {
         if (errorCode == 0)
            errorCode = (short) (int) operand.number;
      } else if (errorCode == 0)
         errorCode = 6;
   }

   @Override
   final void accumulate(Cell cell) {
      // Same rules as evaluate, applied to range cells and decoded with the evaluator saved in
      // ctx.
      if (cell.type == 1) {
         real *= cell.number;
         imag = cell.number * imag;
         count++;
         return;
      }
      if (cell.type == 2) {
         if (!ArrayEvaluator.evaluateArray(ctx, cell, tmp)) {
            if (errorCode == 0)
               errorCode = 6;
            return;
         }
         Cell[] parts = tmp.grid.getRow(0);
         double newReal = real * parts[0].number - imag * parts[1].number;
         imag = real * parts[1].number + imag * parts[0].number;
         real = newReal;
         flags |= (int) parts[2].number;
         count++;
         return;
      }
      if (cell.type == 4) {
         if (errorCode == 0)
            errorCode = (short) (int) cell.number;
      } else if (errorCode == 0)
         errorCode = 6;
   }

   final void evaluate(FormulaEvaluator evaluator, int argCount, int argIndex) {
      ctx = evaluator;
      tmp.context = evaluator;
      tmp.dateFormat = evaluator.context.dateContext;
      evaluator.collectRange(this, argCount, argIndex, false);
   }

   @Override
   final void finish(CellValue result) {
      // An error already in the result is left as it is.
      if (result.type == 4)
         return;
      // Precedence: a recorded error first, then a nonzero context mode, which gives the text "0",
      // then the array result.
      if (errorCode != 0)
         result.setError(errorCode);
      else if (result.context.mode != 0)
         result.setString("0");
      else {
         Cell[] parts = tmp.allocateGrid(1, 3).getRow(0);
         Cell realPart = parts[0];
         double realValue = real;
         realPart.type = 1;
         realPart.number = realValue;
         Cell imagPart = parts[1];
         double imagValue = imag;
         imagPart.type = 1;
         imagPart.number = imagValue;
         Cell flagsPart = parts[2];
         double flagsValue = flags;
         flagsPart.type = 1;
         flagsPart.number = flagsValue;
         ArrayEvaluator.storeArray(result, tmp, ctx);
      }
   }

   @Override
   public final void reset() {
      // The product starts at 1 + 0i, the multiplicative identity.
      real = 1.0;
      imag = 0.0;
      flags = 0;
      count = 0;
      errorCode = 0;
   }
}
