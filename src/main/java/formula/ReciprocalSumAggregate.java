/*
 * Adds each value divided by (1+rate)^i for i = 0, 1, 2, and so on; at rate 0.1, values 10 and 11
 * give 20. reset must run before evaluate.
 */
package formula;

class ReciprocalSumAggregate extends StatAccumulator
{
   int count;
   double base;
   double product;
   double reciprocalSum;

   final void writeResult(CellValue result)
   {
   }
   final void add(double value)
   {
      // add the value divided by the running factor
      reciprocalSum += value/product;
      product *= base;
      count++;
   }
   
   public final void reset()
   {
      count = 0;
      product = 1;
      reciprocalSum = 0;
   }

   final boolean evaluate(FormulaEvaluator evaluator,double rate,int argCount)
   {
      base = 1.0+rate;
      evaluator.accumulateRange(this, 1, argCount);
      // True only when more than one value was added.
      return count > 1;
   }
}
