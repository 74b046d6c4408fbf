/*
 * Geometric mean: add multiplies values into product and counts them, and writeResult gives the
 * count-th root, so 2 and 8 give the square root of 16, which is 4. reset must run first so that
 * product starts at 1.
 */
package formula;

class GeometricMeanAggregate extends StatAccumulator
{
   double product;
   int count;
   short errorCode;

   final void add(double value)
   {
      if (errorCode == 0)
      {
         // A zero or negative value sets error 6, and from then on values are ignored.
         if (value <= 0)
         {
            errorCode = 6;
         }
         else product *= value;
         count++;
      }
   }

   public final void evaluate(FormulaEvaluator evaluator,CellValue[]values,int argCount,int offset)
   {
      evaluator.accumulateRange(this, offset, argCount);
   }
   final void writeResult(CellValue result)
   {
      if ( count>0 && errorCode == 0)
      {
        double mean = Math.pow(product,1./count);
        result.type=1;
        result.number=mean;
      }
      else if (errorCode==0) result.setError((short) 6);
      else result.setError(errorCode);
   }
   public final void reset()
   {
      product = 1;
      count = 0;
      errorCode=0;
   }
}
