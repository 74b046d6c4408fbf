package com.mirafen;

import chart.Series;
import app.model.NodeArray;
import java.io.IOException;

/**
 * Collects the series that share one group and kind, so they can be written as one record block.
 */
class FormatRecordWriter
                       extends NodeArray
{
  FormatRecordWriter( ChartRecordWriter parent,
                      ChartRecordWriter stream,
                      Series series )
  {
    super();
    recordHandler = parent;

    writer = stream;

    group = series.getGroup();

    // In compatibility mode groups above 1 fold into 0, e.g. group 3 becomes 0. matches applies the
    // same rule so that comparisons line up.
    if (stream.dirty && group > 1)
      group = 0;

    kind = series.getKind();

    // The constructor's own series always passes this test, so it is added first.
    matches( series );
  }

  // adds the series when it belongs to this group and kind
  final boolean matches( Series series )
  {
    int seriesGroup = series.getGroup();
    if (writer.dirty && seriesGroup > 1)
      seriesGroup = 0;
    if ((seriesGroup == group) && (series.getKind() == kind))
    {
      add( series );
      return true;
    }
    return false;
  }

  /**
   * Only the low 16 bits of number are written.
   */
  final void write( int number ) throws IOException
  {
    writer.writer.writeHeader( (short) 0x1014 );
    writer.writer.writePadding( 16 );
    short flags = 0;
    if (writer.chartData.hasMinimumOnly())
      flags |= 1;
    writer.writer.writeShort( flags );
    writer.writer.writeShort( (short) number );
    writer.flushRecord();
    writer.writeEmptyRecord( (short) 0x1033 );
    int GotoInstruction = 0;
    // Kinds not listed leave the code at 0.
    switch (kind)
    {
      case 0:
      case 4:
        GotoInstruction = 0x1017;
        break;
      case 1:
        GotoInstruction = 0x1018;
        break;
      case 2:
      case 3:
        GotoInstruction = 0x101a;
        break;
      case 6:
      case 7:
        GotoInstruction = 0x1019;
        break;
      case 8:
      case 9:
        GotoInstruction = 0x101b;
    }
    writer.writeTitleFlags( (short) GotoInstruction, kind );
    // showLabels is set true at the end of write. So the legend, leader lines and default text
    // records can only go out on a write made while it is still false.
    if (!writer.showLabels)
      writer.writeAxisTextSection();
    if (writer.chartData.isStacked())
    {
      // Primary before secondary.
      writer.writeDataTable( writer.chartData.xAxis);
      writer.writeDataTable( writer.chartData.yAxis);
    }
    if (writer.chartData.frameStyle.isVisible())
    {
      writer.writeSubRecord( (short) 0x101c, 0, writer.chartData.frameStyle.style, false );
    }
    if (writer.chartData.plotStyle.isVisible())
    {
      writer.writeSubRecord( (short) 0x101c, 1, writer.chartData.plotStyle.style, false );
    }
    if (!writer.dirty && !writer.showLabels && (writer.chartData.legendStyle.isVisible()))
    {
      writer.writeSubRecord( (short) 0x101c, 3, writer.chartData.legendStyle.style, false );
    }
    if ( !writer.ready && !writer.showLabels )
      writer.writeDataFormat( 2 );
    writer.writeEmptyRecord( (short) 0x1034 );
    writer.showLabels = true;
  }

  int group;
  private final ChartRecordWriter recordHandler;
  short kind;
  private final ChartRecordWriter writer;
}
