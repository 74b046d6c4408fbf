package formula;

class StandardErrorAggregate extends CorrelationAccumulator
{
   final void store(CellValue c)
   {
      // An error already in c is left as it is.
      if (c.type == 4) return;
      // The divisor sumY*(sumY-2) needs sumY above 2 to stay positive. Otherwise the result is
      // error 2.
      if (sumY <= 2)
      {
         c.setError((short)2);
         return;
      }
      double cross = sumY * sumXY - sumY * sumX;
      double explained = cross * cross / (sumY * sumY2 - sumY * sumY);
      double residual = sumY * sumX2 - sumX * sumX - explained;
      double result = Math.sqrt((1/(sumY * (sumY - 2))) * residual);
      c.type = 1;
      c.number = result;
   }
}
