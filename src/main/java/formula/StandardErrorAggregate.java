package formula;

class StandardErrorAggregate extends CorrelationAccumulator
{
   final void store(CellValue c)
   {
      // An error already in c is left as it is.
      if (c.type == 4) return;
      // The divisor pairCount*(pairCount-2) needs more than 2 pairs to stay positive. Otherwise
      // the result is error 2.
      if (pairCount <= 2)
      {
         c.setError((short)2);
         return;
      }
      double cross = pairCount * sumXY - sumY * sumX;
      double spreadY = pairCount * sumY2 - sumY * sumY;
      if (spreadY <= 0)
      {
         c.setError((short)2);
         return;
      }
      double explained = cross * cross / spreadY;
      double residual = pairCount * sumX2 - sumX * sumX - explained;
      double result = Math.sqrt(1.0 / ((double) pairCount * (pairCount - 2)) * residual);
      c.type = 1;
      c.number = result;
   }
}
