/*
 * Sample variance, computed as (n·Σx² − (Σx)²)/(n(n−1)), so 2 and 4 give (40−36)/2 = 2.
 */
package formula;

import app.model.Cell;

class VarianceAggregate extends FunctionBase2
{
    double sum;
    double sumOfSquares;
    int n;
    short errorCode;
    
    /**
     * For direct arguments, strings and booleans are converted with calculate, and empty (type 0)
     * counts as 0. The first error seen is kept.
     */
    final void evaluate(FormulaEvaluator evaluator,CellValue value)
    {
      if (value.type!=1)
      {
         if (value.type==2 || value.type==3)
         {
               // When conversion fails, number holds the error code; on success the converted
               // number is added below.
               if (! value.calculate(evaluator))
            {
               if (errorCode==0) errorCode=(short)value.number;
               return;
            }
         }
         else if (value.type==4)
         {
            if (errorCode==0) errorCode=(short)value.number;
            return;
         }
         else if (value.type!=0) return;
         else value.number=0;
      }
      sum+=value.number;
      sumOfSquares+=value.number*value.number;
      n++;
   }
    
    /**
     * Range cells: text adds to n without a value, and a boolean adds 1 or 0.
     */
    final void accumulate(Cell cell)
    {
      if (cell.type==1)
      {
         sum+=cell.number;
         sumOfSquares+=cell.number*cell.number;
         n++;
         return;
      }
      if (cell.type==2)
      {
         n++;
         return;
      }
      if (cell.type==3)
      {
         if (cell.booleanValue())
         {
            sum+=1;
            sumOfSquares+=1;
         }
         n++;
         return;
      }
      if (cell.type==4)
      {
         if (errorCode == 0)
            errorCode = (short)cell.number;
      }
   }
    
    public final void evaluate(FormulaEvaluator evaluator, CellValue[] values, int argCount, int offset)
    {
      evaluator.collectRange(this, offset, argCount, true);
    }
   
   final void finish(CellValue result)
   {
      // An error already in result is kept; fewer than 2 values give error 2.
      if (result.type!=4)
      {
         if (errorCode!=0) result.setError(errorCode);
         else if (n<=1)
         {
            result.setError((short)2);
         }
         else {
            double variance=(n*sumOfSquares-sum*sum)/((double)n*(n-1));
            result.type=1;
            result.number=variance;
         }
      }
   }
   
   public final void reset()
   {
      sum=0;sumOfSquares=0;n=0;errorCode=0;
   }
}
