/*
 * Turns the view's internal callbacks into public listener events on the source View. Each handler
 * checks whether the matching listener Vector on source is null. If it is not, the handler builds
 * one event naming source and hands that same object to every listener in list order. Edit and
 * validation handlers then return the flag or action read back from the event. When no object
 * listener list exists, a selected link object is opened through the enclosing applet's context
 * instead.
 */
package com.mirafen;

import app.model.TextBuffer;
import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Component;
import java.awt.Container;
import java.net.URL;

class ViewEventDispatcher
                         extends EmptyHandler
{
  /**
   * source supplies every listener list and is the source named in each event.
   */
  private final View source;
  private final View view;

  ViewEventDispatcher( View keeper,
                       View source )
  {
    this.view = keeper;
    this.source = source;
  }

  /**
   * Sends one CancelEditEvent to each cancelEdit listener; a null list means nothing happens.
   */
  public final void onChange( )
  {
    if (source.cancelEditListeners != null)
    {
      CancelEditEvent event = new CancelEditEvent( source );
      // size() is re-read on each pass, so the loop bound follows the Vector's current length.
      for (int i = 0; i < source.cancelEditListeners.size(); i++)
      {
        CancelEditListener cel = (CancelEditListener) source.cancelEditListeners.elementAt(i);
        cel.cancelEdit( event );
      }
    }
  }

  // this is our default handler for handling embedded url hyperlinks
  private void showLinkedDocument( GRObject gro )
  {
    // Only objects of type 7 are handled as links, with the URL text taken from the object's name.
    if (gro.getType() == 7)
    {
      String urlString = gro.getName();

      if (urlString == null || urlString.length() < 1)
        return;

      // try to get the applet
      Applet myapplet = null;
      // Walks up the AWT parent chain from source; with no enclosing Applet the link is ignored.
      Container component = source;
      while (null != component)
      {
        if (component instanceof Applet)
        {
          myapplet = (Applet) component;
          break;
        }
        component = ((Component) component).getParent();
      }

      if (null == myapplet)
        return;

      // ask the applet context to display the page
      AppletContext context = myapplet.getAppletContext();
      if (null == context)
        return;

      // Any failure here, such as a malformed URL, is caught and dropped, so following a link
      // never throws out of the handler.
      try
      {
        // an optional leading "[target]" names the window to show the page in
        String windowString = null;
        // For "[frame]page.html" windowString becomes "frame" and urlString "page.html"; with no
        // closing bracket the string is used whole.
        if (urlString.charAt( 0 ) == '[')
        {
          int endIndex = urlString.indexOf( ']' );
          if (endIndex > 0)
          {
            windowString = urlString.substring( 1, endIndex );
            urlString = urlString.substring( endIndex + 1 );
          }
        }

        // A target with nothing after it, such as "[frame]", shows no page.
        if (urlString.length() > 0)
        {
          // Relative text resolves against the applet's document base.
          URL url = new URL( myapplet.getDocumentBase(), urlString );
          if (null != windowString)
            context.showDocument( url, windowString );
          else
            context.showDocument( url );
        }
      }
      catch (Throwable t)
      {
      }
    }

  }

  /**
   * Sends an EndEditEvent to each endEdit listener; with a null list the incoming canceled value
   * comes back unchanged.
   */
  public final boolean onEdit( TextBuffer textBuffer,
                               boolean canceled )
  {
    if (source.endEditListeners != null)
    {
      EndEditEvent event = new EndEditEvent( source, textBuffer );
      for (int i = 0; i < source.endEditListeners.size(); i++)
      {
        EndEditListener eel = (EndEditListener) source.endEditListeners.elementAt(i);
        eel.endEdit( event );
      }
      // canceled is never passed into the event, so when listeners exist the result comes only
      // from the event's state after all of them ran.
      canceled = event.isCanceled();
    }
    return canceled;
  }

  /**
   * Passes enabled to each endRecalc listener inside an EndRecalcEvent and changes nothing else
   * here.
   */
  public final void setAutoRecalc( boolean enabled )
  {
    if (source.endRecalcListeners != null)
    {
      EndRecalcEvent event = new EndRecalcEvent( source, enabled );
      for (int i = 0; i < source.endRecalcListeners.size(); i++)
      {
        EndRecalcListener erl = (EndRecalcListener) source.endRecalcListeners.elementAt(i);
        erl.endRecalc( event );
      }
    }
  }

  /**
   * Notifies the modified listeners with one ModifiedEvent.
   */
  public final void onSelectionChanged( )
  {
    if (source.modifiedListeners != null)
    {
      ModifiedEvent event = new ModifiedEvent( source );
      for (int i = 0; i < source.modifiedListeners.size(); i++)
      {
        ModifiedListener ml = (ModifiedListener) source.modifiedListeners.elementAt(i);
        ml.modified( event );
      }
    }
  }

  /**
   * A non-null list, even an empty one, suppresses the link fallback; only a null list lets a
   * type-7 object open its URL.
   */
  public final void onSelect( GRObject object )
  {
    if (source.objectListeners != null)
    {
      ObjectEvent event = new ObjectEvent( source, object );
      for (int i = 0; i < source.objectListeners.size(); i++)
      {
        ObjectListener ol = (ObjectListener) source.objectListeners.elementAt(i);
        ol.objectClicked( event );
      }
    }
    else
      showLinkedDocument( object );
  }

  /**
   * Delivered to object listeners through objectDblClicked.
   */
  public final void onDeselect( GRObject object )
  {
    if (source.objectListeners != null)
    {
      ObjectEvent event = new ObjectEvent( source, object );
      for (int i = 0; i < source.objectListeners.size(); i++)
      {
        ObjectListener ol = (ObjectListener) source.objectListeners.elementAt(i);
        ol.objectDblClicked( event );
      }
    }
  }

  /**
   * Delivered to object listeners through objectGotFocus.
   */
  public final void onObjectAdded( GRObject object )
  {
    if (source.objectListeners != null)
    {
      ObjectEvent event = new ObjectEvent( source, object );
      for (int i = 0; i < source.objectListeners.size(); i++)
      {
        ObjectListener ol = (ObjectListener) source.objectListeners.elementAt(i);
        ol.objectGotFocus( event );
      }
    }
  }

  /**
   * Delivered to object listeners through objectLostFocus.
   */
  public final void onObjectRemoved( GRObject object )
  {
    if (source.objectListeners != null)
    {
      ObjectEvent event = new ObjectEvent( source, object );
      for (int i = 0; i < source.objectListeners.size(); i++)
      {
        ObjectListener ol = (ObjectListener) source.objectListeners.elementAt(i);
        ol.objectLostFocus( event );
      }
    }
  }

  /**
   * Delivered to object listeners through objectValueChanged; the object is not removed here.
   */
  public final void removeObject( GRObject object )
  {
    if (source.objectListeners != null)
    {
      ObjectEvent event = new ObjectEvent( source, object );
      for (int i = 0; i < source.objectListeners.size(); i++)
      {
        ObjectListener ol = (ObjectListener) source.objectListeners.elementAt(i);
        ol.objectValueChanged( event );
      }
    }
  }

  /**
   * Notifies the selectionChanged listeners with one SelectionChangedEvent.
   */
  public final void onLayoutChanged( )
  {
    if (source.selectionChangedListeners != null)
    {
      SelectionChangedEvent event = new SelectionChangedEvent( source );
      for (int i = 0; i < source.selectionChangedListeners.size(); i++)
      {
        SelectionChangedListener scl =
            (SelectionChangedListener) source.selectionChangedListeners.elementAt(i);
        scl.selectionChanged( event );
      }

    }
  }

  /**
   * Mirrors onEdit but raises a StartEditEvent to startEdit listeners; the incoming canceled value
   * is returned only when the list is null.
   */
  public final boolean onCommit( TextBuffer textBuffer,
                                 boolean canceled )
  {
    if (source.startEditListeners != null)
    {
      StartEditEvent event = new StartEditEvent( source, textBuffer );
      for (int i = 0; i < source.startEditListeners.size(); i++)
      {
        StartEditListener sel = (StartEditListener) source.startEditListeners.elementAt(i);
        sel.startEdit( event );
      }
      canceled = event.isCanceled();
    }
    return canceled;
  }

  /**
   * Notifies the startRecalc listeners with one StartRecalcEvent.
   */
  public final void refresh( )
  {
    if (source.startRecalcListeners != null)
    {
      StartRecalcEvent event = new StartRecalcEvent( source );
      for (int i = 0; i < source.startRecalcListeners.size(); i++)
      {
        StartRecalcListener srl =
            (StartRecalcListener) source.startRecalcListeners.elementAt(i);
        srl.startRecalc( event );
      }
    }
  }

  /**
   * Raises a ValidationFailedEvent carrying the sheet index, row, column, message and proposed
   * remedy. The result is the event's action after every listener ran, or remedyIn unchanged when
   * the list is null.
   */
  public final short locateCell( Sheet sheet,
                                 int row,
                                 int column,
                                 short remedyIn,
                                 TextBuffer textBuffer,
                                 TextBuffer message )
  {
    short remedyOut = remedyIn;

    if (source.validationFailedListeners != null)
    {
      ValidationFailedEvent event = new ValidationFailedEvent( source, textBuffer, sheet.getSheetIndex(), row, column, message, remedyIn );
      for (int i = 0; i < source.validationFailedListeners.size(); i++)
      {
        ValidationFailedListener vfl = (ValidationFailedListener) source.validationFailedListeners.elementAt(i);
        vfl.validationFailed( event );
      }
      remedyOut = event.getAction();
    }

    return remedyOut;
  }

  /**
   * Notifies the viewChanged listeners with one ViewChangedEvent.
   */
  public final void onRefresh( )
  {
    if (source.viewChangedListeners != null)
    {
      ViewChangedEvent event = new ViewChangedEvent( source );
      for (int i = 0; i < source.viewChangedListeners.size(); i++)
      {
        ViewChangedListener vcl = (ViewChangedListener) source.viewChangedListeners.elementAt(i);
        vcl.viewChanged( event );
      }

    }
  }

  /**
   * Notifies the update listeners with one UpdateEvent.
   */
  public final void onClose( )
  {
    if (source.updateListeners != null)
    {
      UpdateEvent event = new UpdateEvent( source );
      for (int i = 0; i < source.updateListeners.size(); i++)
      {
        UpdateListener ul = (UpdateListener) source.updateListeners.elementAt(i);
        ul.update( event );
      }
    }
  }
}
