/*
 * Hosts a grid view inside an AWT container. It routes key, mouse, focus and text events from the
 * container and its child components into the root group and the document, paints through
 * renderers obtained from GraphicsFactory, and creates the concrete controls the view asks for.
 * Entry points wrap their work in a tryEnter/leave pair; on the way in, tryEnter applies pending
 * resizes and releases deferred refreshes once the view has painted. Deferred work runs through
 * repaintPending: beginEdit sets it and queues actionRunner on the settings' thread pool, and
 * run() performs the update and clears it. Pointer, drag and modifier state recorded by
 * handleInput drives cursor updates, drag replays in run() and the click test in isPrintable.
 */
package app.print;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.TextComponent;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import app.control.ButtonControl;
import app.control.ContainerControl;
import app.control.HostControl;
import app.control.ListControl;
import app.control.PluginControl;
import app.control.TextControl;
import app.control.ToggleControl;
import app.control.ValueControl;
import app.control.Widget;
import app.draw.Bounded;
import app.draw.Palette;
import app.draw.SectionPosition;
import app.draw.SectionVisitor;
import app.draw.ShapeBase;
import app.draw.TextRenderer;
import app.draw.TextWrapper;
import app.grid.GridCell;
import app.grid.GridGroup;
import app.grid.GridView;
import app.grid.LicenseManager;
import app.grid.SheetComponent;
import app.model.CellBase;
import app.model.DateContext;
import app.model.ThreadPool;

public class ViewHost extends GridView implements KeyListener, MouseListener, MouseMotionListener, AdjustmentListener, FocusListener, TextListener, SectionVisitor, Runnable {

	static {
		// Colours are read before the resolution query. If that query throws HeadlessException in
		// a headless environment, the colour fields stay set and only the dpi falls back.
		try {
			windowColor = SystemColor.window;
			windowTextColor = SystemColor.windowText;
			controlColor = SystemColor.control;
			controlTextColor = SystemColor.controlText;
			textColor = SystemColor.text;
			textTextColor = SystemColor.textText;
			controlHighlightColor = SystemColor.controlHighlight;
			controlLtHighlightColor = SystemColor.controlLtHighlight;
			controlShadowColor = SystemColor.controlShadow;
			controlDkShadowColor = SystemColor.controlDkShadow;
			int dpi = Toolkit.getDefaultToolkit().getScreenResolution();
			CellBase.dpiX = dpi;
			CellBase.dpiY = dpi;
		} catch (HeadlessException he) {
			// Set dpi to 96 in headless mode
			CellBase.dpiX = 96;
			CellBase.dpiY = 96;
		}
	}

	public static final long serialVersionUID = 1L;

	/**
	 * System colours captured once at class load; ensurePalette seeds them into fixed slots of the
	 * colour cache and the palette.
	 */
	public static Color windowColor;
	public static Color windowTextColor;
	public static Color controlColor;
	public static Color controlTextColor;
	public static Color textColor;
	public static Color textTextColor;
	public static Color controlHighlightColor;
	public static Color controlLtHighlightColor;
	public static Color controlShadowColor;
	public static Color controlDkShadowColor;

	/**
	 * When true, updateRefresh counts every host as active, as if it had focus or were busy.
	 */
	public static boolean forceActive;

	public transient Container container;

	protected transient AWTEvent lastEvent;

	/**
	 * Set by beginEdit and cleared only by run(). While it is set, further beginEdit calls queue
	 * nothing, so at most one update is scheduled at a time.
	 */
	protected transient boolean repaintPending;
	protected transient ActionRunner actionRunner;

	/**
	 * Becomes true after beginEdit first calls attachHost, so attachHost runs at most once per
	 * instance.
	 */
	protected transient boolean hostAttached;

	/**
	 * Set by paintFull; canRefresh stays false until at least one full paint has started.
	 */
	protected transient boolean painted;
	/**
	 * True while a child component has focus or a modal dialog is open; feeds updateRefresh.
	 */
	protected transient boolean busy;

	protected transient Component component;

	private transient Palette palette;
	/**
	 * Cache of palette index to Color, 73 slots. It stays null until ensurePalette first finds a
	 * palette.
	 */
	private transient Color[] paletteColors;

	transient TaskRunner updateTask;

	/**
	 * A MOUSE_DRAGGED copy of the latest event seen while dragging; run() replays it to repeat the
	 * drag.
	 */
	transient InputEvent dragEvent;

	/**
	 * Pointer position in container coordinates, translated from the source component by
	 * handleInput.
	 */
	transient int pointerX;
	transient int pointerY;
	transient int pressX;
	transient int pressY;
	/**
	 * 1, 2 or 3 for the lowest held button, 0 when none.
	 */
	transient int mouseButton;
	private transient boolean focused;
	private transient boolean refreshFlagged;
	/**
	 * Modifier flags are static, so the last input event on any host sets them for all hosts.
	 */
	static boolean altDown;
	/**
	 * Time in milliseconds of the last drag activity; 0 means no drag repeat is in progress.
	 */
	transient long dragRepeatTime;
	transient boolean dragging;
	/**
	 * Set by relayout and consumed by checkResize on the next tryEnter.
	 */
	transient boolean boundsDirty;
	transient Widget highlightWidget;

	transient long pressTime;

	static boolean shiftDown;
	/**
	 * Cursor index last applied to the container; -1 before any has been applied.
	 */
	transient short currentCursor = -1;

	static boolean controlDown;
	/**
	 * Cursor index forced by measureFont; -1 means the current node decides.
	 */
	transient short cursorOverride = -1;
	/**
	 * Latches to true once canRefresh succeeds; nothing in this class resets it.
	 */
	protected transient boolean refreshReady;

	/**
	 * Resolves g either to the component itself or, for a SheetComponent, to its peer host's
	 * container. It registers listeners only when v is true, but always adds the component to this
	 * container.
	 */
	public final void setValueFlag(Object g, boolean v) {
		Component c = g instanceof Component ? (Component)g : ((ViewHost)((SheetComponent)g).getPeer()).container;
		if (v)
			addListeners(c);
		container.add(c);
	}

	/**
	 * Key and focus events are always routed here. Mouse events are routed only for components
	 * that are not TextControls or whose editing is allowed. removeListeners applies the same
	 * test.
	 */
	public final void addListeners(Component c) {
		c.addKeyListener(this);
		c.addFocusListener(this);
		if (! (c instanceof TextControl) || ((TextControl)c).isEditingAllowed()) {
			c.addMouseListener(this);
			c.addMouseMotionListener(this);
		}
		if (c instanceof TextComponent)
			((TextComponent)c).addTextListener(this);
	}

	/**
	 * Non-components are ignored.
	 */
	public final void setValue(Object g) {
		if (g instanceof Component) {
			Component c = (Component)g;
			addListeners(c);
		}
	}

	public final void adjustmentValueChanged(AdjustmentEvent e) {
	}

	/**
	 * Returns true with the settings context acquired, and the caller must then call leave(); it
	 * returns false without acquiring when disposed or not yet open. The loop rechecks after
	 * acquiring because the settings or the disposed flag can change while acquire waits. In that
	 * case it releases and tries again.
	 */
	final boolean tryEnter() {
		DateContext ctx;
		while (true) {
			if (disposed)
				return false;
			ctx = getSettings();
			if (ctx == null)
				return false; // Not open yet
			ctx.acquire();
			if (ctx == getSettings() && !disposed)
				break;
			ctx.releaseLock();
		}
		// Once inside, deferred work is brought up to date in order: the first successful
		// canRefresh turns a remembered repaint request into a scheduled one, then any pending
		// resize is applied.
		ctx.ensureTable();

		if (!refreshReady) {
			refreshReady = canRefresh();
			if (refreshReady && repaintPending) {
				// Cleared first because beginEdit schedules nothing while repaintPending is set.
				repaintPending = false;
				beginEdit();
			}
		}
		checkResize();

		return true;
	}

	protected final void updateRefresh() {
		// Non-short-circuit ORs; beginEdit runs only when the combined activity state flips, not
		// on every call.
		if ((focused | busy | forceActive) != refreshFlagged) {
			refreshFlagged = focused | busy | forceActive;
			beginEdit();
		}
	}

	private void checkResize() {
		if (boundsDirty) {
			// Cleared before reading bounds, so a failing read is not retried until relayout()
			// marks it again. Errors from the resize are discarded.
			boundsDirty = false;
			try {
				Rectangle g1 = container.getBounds();
				if (width != g1.width || height != g1.height) {
					width = g1.width;
					height = g1.height;
					commitChanges();
					document.validateIfDirty();
				}
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Marks the host busy and, if that changes the activity state, schedules an update.
	 */
	public final void refreshView() {
		if (tryEnter()) {
			try {
				busy = true;
				updateRefresh();
			} finally {
				leave();
			}
		}
	}

	protected void copy(TextControl textControl, Clipboard clipboard) {
		((LinkedTextField) textControl).copy(clipboard);
	}

	/**
	 * Factories for the concrete AWT controls, each bound to this host's document.
	 */
	public ButtonControl newSelection() {
		return new PushButton(document);
	}

	public ContainerControl newCursor(LicenseManager d) {
		return new CanvasWidget(d);
	}

	public ToggleControl newBorder() {
		return new CheckBoxWidget(document);
	}

	public ListControl newFont() {
		return new ChoiceBox(document);
	}

	public PluginControl newBrush() {
		return new ImageComponent(document);
	}

	public Widget newEventArgs() {
		return new PaintableComponent(document);
	}

	/**
	 * The panel's model is attached to the sheet and structure before the panel is returned.
	 */
	public HostControl newSheet(SheetComponent g, GridGroup structure) {
		SheetPanel r = new SheetPanel();
		r.model.attach(g, structure);
		return r;
	}

	/**
	 * The renderer is bound to this container, this host and the current settings.
	 */
	public final ShapeBase newPainter(Bounded bounded) {
		return GraphicsFactory.getInstance().createRenderer(bounded, container, this, getSettings());
	}

	public ValueControl newAlignment(boolean hBar) {
		return new ScrollBarWidget(document, hBar);
	}

	public TextControl getRenderer() {
		return new LinkedTextField();
	}

	public TextControl wrapRenderer(TextControl control) {
		return new LinkedTextField((LinkedTextField) control);
	}

	public final TextWrapper newPrinter() {
		return new TextMetricsHelper(this);
	}

	protected void cut(TextControl textControl, Clipboard clipboard) {
		((LinkedTextField) textControl).cut(clipboard);
	}

	/**
	 * Asks the settings' thread pool to stop when idle before the inherited disposal. Afterwards
	 * the palette listener is removed so the palette no longer calls visit on this host.
	 */
	public final void disposeOnce() {
		DateContext ctx = getSettings();
		if (ctx != null) {
			ThreadPool x = ctx.getTable();
			if (x != null)
				x.stopWhenIdle();
		}
		super.disposeOnce();
		if (palette != null) {
			palette.removeListener(this);
			palette = null;
			paletteColors = null;
		}
	}

	/**
	 * Requests a resize check on the worker pool.
	 */
	public final void relayout() {
		boundsDirty = true;
		if (updateTask == null)
			updateTask = new TaskRunner(this, this);

		DateContext ctx = getSettings();
		// boundsDirty stays set on these early returns, so the next tryEnter still applies the
		// resize.
		if (ctx == null)
			return; // Not open yet
		ThreadPool x = ctx.getTable();
		if (x == null)
			return;

		boolean doExecute = false;
		// The pending flag is tested and set under the task's monitor, so of several concurrent
		// callers only one queues the task; while it stays set, calls just mark boundsDirty.
		synchronized (updateTask) {
			if (!updateTask.pending) {
				doExecute = true;
				updateTask.pending = true;
			}
		}
		if (doExecute)
			x.execute(updateTask);
	}

	/**
	 * Shows a modal dialog with drag state reset and the host marked busy. The holds on the
	 * settings context are released for the duration and restored afterwards.
	 */
	public final void showDialog(Dialog d) {
		boolean oldBusy = busy;
		busy = true;
		resetDrag();
		// The count returned is handed back to extendHold in the finally block, so the same holds
		// are restored even if showing the dialog throws.
		int release = getSettings().releaseHolds();
		try {
			d.setVisible(true);
		} catch (Exception q) {
			q.printStackTrace();
			// The finally block still runs after this return, restoring holds and busy.
			return;
		} finally {
			getSettings().extendHold(release);
			busy = oldBusy;
			updateRefresh();
		}
	}

	/**
	 * Returns the entered text, or null when the dialog is cancelled or anything throws. The
	 * dialog is parented to the nearest enclosing Frame, or to none.
	 */
	public String promptText(String prompt, String message, int pointerY, int pointerX, int pointerWidth, int pointerHeight) {
		try {
			InputDialog input = new InputDialog(findFrame(container), prompt, message, pointerY, pointerX, pointerWidth, pointerHeight);
			showDialog(input);
			if (!input.isCancelled()) {
				return input.getInputText();
			} else {
				return null;
			}
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Focus on the container itself marks the host focused and not busy; focus on any child
	 * component marks it busy instead.
	 */
	public final void focusGained(FocusEvent e) {
		if (tryEnter()) {
			try {
				Component g = e.getComponent();
				if (g == container) {
					focused = true;
					busy = false;
				} else
					busy = true;
				updateRefresh();
				if (rootGroup != null)
					rootGroup.onEvent(findWidget(g));
			} finally {
				leave();
			}
		}
	}

	/**
	 * Only focus leaving the container clears focused; busy is left as focusGained set it.
	 */
	public final void focusLost(FocusEvent e) {
		if (tryEnter()) {
			try {
				Component g = e.getComponent();
				if (g == container)
					focused = false;
				updateRefresh();
				if (rootGroup != null)
					rootGroup.onDetach(findWidget(g));
			} finally {
				leave();
			}
		}
	}

	public final Rectangle getBounds2() {
		return container.getBounds();
	}

	/**
	 * p must be a valid slot, 0 to 72. A missing entry is built from the palette's packed RGB and
	 * cached.
	 */
	public final Color paletteColor(int p) {
		ensurePalette();
		if (paletteColors[p] == null) {
			int c = palette.getColor(p);
			// Unpacks 0xRRGGBB: for example 0x336699 gives red 51, green 102, blue 153.
			Color rgb = new Color(c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF);
			paletteColors[p] = rgb;
		}
		return paletteColors[p];
	}

	/**
	 * Uses the container's own Graphics and passes dispose true; beginPaintFor uses a caller's
	 * Graphics and passes false.
	 */
	public final TextRenderer getStyle() {
		return beginPaintIn(container, container.getGraphics(), this, true);
	}

	public final TextRenderer beginPaint(Component exportZone, Graphics g, boolean dispose) {
		return GraphicsFactory.getInstance().obtainContext(exportZone, g, this, dispose, getSettings());
	}

	public final TextRenderer beginPaintIn(Container exportZone, Graphics g, GridView grid, boolean dispose) {
		return GraphicsFactory.getInstance().obtainContext(exportZone, g, grid, dispose, getSettings());
	}

	public final TextRenderer beginPaintFor(Graphics g) {
		return beginPaintIn(container, g, this, false);
	}

	public final Widget getEventArgs() {
		return highlightWidget;
	}

	/**
	 * Both return the last pointer coordinate, x and y respectively, as stored by handleInput.
	 */
	public final int getVisibleRows() {
		return pointerX;
	}

	public final int getVisibleCols() {
		return pointerY;
	}

	public final Palette getPalette() {
		return document.createStyle();
	}

	public final HostControl getActiveSheet() {
		return (HostControl) container;
	}

	/**
	 * Walks up the parent chain to the first Frame; returns null if there is none.
	 */
	public final Frame findFrame(Component i) {
		while (i != null && !(i instanceof Frame)) {
			i = i.getParent();
		}
		return (Frame) i;
	}

	public final Dimension getPreferredSize() {
		return container.getPreferredSize();
	}

	/**
	 * Translates one AWT input event into root-group calls and returns whether the handler
	 * reported it as handled. Key events only update modifiers, the target widget, node activation
	 * and the cursor, because none of the switch cases below match them.
	 */
	public boolean handleInput(InputEvent e) {
		boolean r = false;
		if (tryEnter()) {
			try {
				if (rootGroup != null) {
					// Update modifiers
					altDown = e.isAltDown();
					controlDown = e.isControlDown();
					shiftDown = e.isShiftDown();

					// Drag state before this event; release handling and node activation depend on
					// it.
					boolean pr = dragging;

					// Find the widget that received the event
					Widget widget = findWidget((Component) e.getSource());
					highlightWidget = widget;

					// Scan mouse event
					int cp = 0;
					int mouse = e.getModifiers();

					if (e instanceof MouseEvent) {
						// Update modifiers
						mouseButton = (mouse & InputEvent.BUTTON1_MASK) == 0 ? (mouse & InputEvent.BUTTON2_MASK) == 0 ? (mouse & InputEvent.BUTTON3_MASK) == 0 ? 0 : 3 : 2 : 1;
						switch (e.getID()) {
						case MouseEvent.MOUSE_PRESSED:
						case MouseEvent.MOUSE_DRAGGED:
							dragging = true;
							break;
						case MouseEvent.MOUSE_RELEASED:
							dragging = false;
							break;
						case MouseEvent.MOUSE_ENTERED:
						case MouseEvent.MOUSE_EXITED:
							break;
						// For events such as MOUSE_MOVED or MOUSE_CLICKED with no button held, any
						// stale drag is ended.
						default:
							// no button held any more
							if (dragging && mouseButton == 0)
								dragging = false;
							break;
						}

						// Update location
						MouseEvent m = (MouseEvent) e;
						if (dragging) {
							// When run() replays dragEvent, e is that same object, so no new copy
							// is made.
							if (dragEvent != e) {
								dragEvent = new MouseEvent((Component) m.getSource(), MouseEvent.MOUSE_DRAGGED, m.getWhen(), m.getModifiers(), m.getX(), m.getY(), m.getClickCount(), m.isPopupTrigger());
							}
						} else
							dragEvent = null;
						pointerX = m.getX();
						pointerY = m.getY();
						Object q = e.getSource();
						// Adds each ancestor's offset up to the container. An event at (5,7) in a
						// child placed at (10,20) yields (15,27). A source outside the container
						// returns false; leave() still runs.
						while (q != container) {
							if (q == null)
								return false;
							Rectangle b = ((Component) q).getBounds();
							pointerX += b.x;
							pointerY += b.y;
							q = ((Component) q).getParent();
						}
						cp = m.getClickCount();
					}

					if (!dragging)
						resetDrag();

					// The current node is activated only when no drag was under way before this
					// event.
					if (!pr) {
						activateCurrentNode();
					}

					updateCursor();

					// Fire event
					switch (e.getID()) {
					case MouseEvent.MOUSE_PRESSED:
						pressTime = e.getWhen();
						pressX = pointerX;
						pressY = pointerY;
						// A press with click count 2 goes to onMouseDown. Its result counts only
						// if the current node is active, but the call is made either way, and the
						// drag ends.
						if (cp == 2) {
							if (rootGroup.getCurrentNode().isActive())
								r = rootGroup.onMouseDown(widget, pointerX, pointerY);
							else
								rootGroup.onMouseDown(widget, pointerX, pointerY);
							dragging = false;
						} else {
							dragRepeatTime = System.currentTimeMillis();
							// A single press starts the drag-repeat clock and calls onMouseMove.
							// It then queues a PollThread on the settings' thread pool.
							if (rootGroup.getCurrentNode().refresh())
								r = rootGroup.onMouseMove(widget, pointerX, pointerY);
							else
								rootGroup.onMouseMove(widget, pointerX, pointerY);
							getSettings().getTable().execute(new PollThread(this, this));
						}
						break;
					case MouseEvent.MOUSE_RELEASED:
						// A release calls onDoubleClick only if a drag was in progress before this
						// event; its result counts only for an editable node.
						if (pr) {
							if (rootGroup.getCurrentNode().isEditable())
								r = rootGroup.onDoubleClick(widget, pointerX, pointerY);
							else
								rootGroup.onDoubleClick(widget, pointerX, pointerY);
						}
						break;
					case MouseEvent.MOUSE_MOVED:
					case MouseEvent.MOUSE_DRAGGED:
						// Non-short-circuit &, so onMouseUp is called even when updateDrag returns
						// false.
						r = updateDrag() & rootGroup.onMouseUp(widget, pointerX, pointerY);
						break;
					default:
						break;
					}
					// Activation and cursor are refreshed again because the handlers may have
					// changed the current node.
					if (!dragging)
						activateCurrentNode();

					updateCursor();
				}
			} catch (Exception i) {
				i.printStackTrace();
			} finally {
				leave();
			}
		}
		return r;
	}

	/**
	 * g1 or one of its ancestors must be a Widget; the walk does not stop at null.
	 */
	public final Widget findWidget(Component g1) {
		while (!(g1 instanceof Widget)) {
			g1 = g1.getParent();
		}
		return (Widget) g1;
	}

	/**
	 * Syncs the cache with the document's palette. Slots 8 to 63 follow the palette and are
	 * dropped when it changes; slots 0 to 7 and 64 to 72 hold system and standard colours seeded
	 * when the cache is first built.
	 */
	private void ensurePalette() {
		Palette p = getPalette();
		if (p == palette)
			return;
		if (palette != null) {
			palette.removeListener(this);
			palette = null;
		}
		// The palette-driven slots are cleared even when no new palette is found, so stale colours
		// are not reused.
		if (paletteColors != null) {
			for (int a = 8; a <= 63; a++)
				paletteColors[a] = null;
		}
		if (p == null)
			return;
		palette = p;
		if (paletteColors == null) {
			paletteColors = new Color[73];
			paletteColors[1] = windowColor;
			// Colours are packed as red<<16 | green<<8 | blue, so Color.red becomes 0xFF0000, the
			// same layout paletteColor unpacks.
			palette.setPackedColor(1, windowColor.getRed() << 16 | windowColor.getGreen() << 8 | windowColor.getBlue());
			paletteColors[0] = windowTextColor;
			palette.setPackedColor(0, windowTextColor.getRed() << 16 | windowTextColor.getGreen() << 8 | windowTextColor.getBlue());
			paletteColors[2] = controlColor;
			palette.setPackedColor(2, controlColor.getRed() << 16 | controlColor.getGreen() << 8 | controlColor.getBlue());
			paletteColors[3] = controlTextColor;
			palette.setPackedColor(3, controlTextColor.getRed() << 16 | controlTextColor.getGreen() << 8 | controlTextColor.getBlue());
			paletteColors[67] = controlLtHighlightColor;
			palette.setPackedColor(67, controlLtHighlightColor.getRed() << 16 | controlLtHighlightColor.getGreen() << 8 | controlLtHighlightColor.getBlue());
			paletteColors[4] = Color.black;
			palette.setPackedColor(4, Color.black.getRed() << 16 | Color.black.getGreen() << 8 | Color.black.getBlue());
			paletteColors[5] = Color.white;
			palette.setPackedColor(5, Color.white.getRed() << 16 | Color.white.getGreen() << 8 | Color.white.getBlue());
			paletteColors[6] = Color.red;
			palette.setPackedColor(6, Color.red.getRed() << 16 | Color.red.getGreen() << 8 | Color.red.getBlue());
			paletteColors[7] = Color.green;
			palette.setPackedColor(7, Color.green.getRed() << 16 | Color.green.getGreen() << 8 | Color.green.getBlue());
			paletteColors[64] = Color.blue;
			palette.setPackedColor(64, Color.blue.getRed() << 16 | Color.blue.getGreen() << 8 | Color.blue.getBlue());
			paletteColors[65] = Color.gray;
			palette.setPackedColor(65, Color.gray.getRed() << 16 | Color.gray.getGreen() << 8 | Color.gray.getBlue());
			paletteColors[66] = Color.lightGray;
			palette.setPackedColor(66, Color.lightGray.getRed() << 16 | Color.lightGray.getGreen() << 8 | Color.lightGray.getBlue());
			paletteColors[68] = Color.yellow;
			palette.setPackedColor(68, Color.yellow.getRed() << 16 | Color.yellow.getGreen() << 8 | Color.yellow.getBlue());
			paletteColors[69] = Color.cyan;
			palette.setPackedColor(69, Color.cyan.getRed() << 16 | Color.cyan.getGreen() << 8 | Color.cyan.getBlue());
			paletteColors[70] = Color.magenta;
			palette.setPackedColor(70, Color.magenta.getRed() << 16 | Color.magenta.getGreen() << 8 | Color.magenta.getBlue());
			paletteColors[71] = controlDkShadowColor;
			palette.setPackedColor(71, controlDkShadowColor.getRed() << 16 | controlDkShadowColor.getGreen() << 8 | controlDkShadowColor.getBlue());
			paletteColors[72] = controlShadowColor;
			palette.setPackedColor(72, controlShadowColor.getRed() << 16 | controlShadowColor.getGreen() << 8 | controlShadowColor.getBlue());
		}
		// Registering as a listener lets the palette report changed index ranges through visit.
		palette.addListener(this);
	}

	/**
	 * Called once from beginEdit; it creates the runner that beginEdit queues.
	 */
	protected final void attachHost() {
		GraphicsFactory.getInstance().attachView(this);
		actionRunner = new ActionRunner(this, this);
	}

	public final boolean isRefreshFlagged() {
		return refreshFlagged;
	}

	/**
	 * These three return the static Alt, Control and Shift flags recorded by the latest input
	 * event.
	 */
	public final boolean isLoaded() {
		return altDown;
	}

	public final boolean isSaved() {
		return controlDown;
	}

	public final boolean isEditing() {
		return focused;
	}

	public boolean isReady() {
		return true;
	}

	/**
	 * True for a press still close to a click: the pointer is within 4 pixels on each axis and
	 * less than 200 ms have passed. Press at (100,100), pointer at (103,96) after 150 ms gives
	 * true; at (105,100) it gives false.
	 */
	public final boolean isPrintable() {
		return Math.abs(pointerX - pressX) <= 4 && Math.abs(pointerY - pressY) <= 4 && System.currentTimeMillis() - pressTime < 200L;
	}

	public final boolean isDragging() {
		return dragging;
	}

	/**
	 * Requires at least one full paint to have started and GraphicsFactory's isEventThread check
	 * to pass.
	 */
	protected boolean canRefresh() {
		return painted && GraphicsFactory.getInstance().isEventThread();
	}

	public final boolean isDisplayed() {
		return shiftDown;
	}

	public final boolean isShowing() {
		return container.isShowing();
	}

	/**
	 * Only key presses skip events already consumed; released and typed events are handled
	 * regardless.
	 */
	public final void keyPressed(KeyEvent e) {
		if (e.isConsumed())
			return;
		if (rootGroup == null)
			return;
		if (tryEnter()) {
			try {
				// handleInput nests its own tryEnter/leave pair inside this one.
				handleInput(e);
				if (rootGroup.onKeyPress(findWidget((Component) e.getSource()), e.getKeyCode()))
					e.consume();
			} finally {
				leave();
			}
		}
	}

	public final void keyReleased(KeyEvent e) {
		if (rootGroup == null)
			return;
		if (tryEnter()) {
			try {
				handleInput(e);
				if (rootGroup.onKeyRelease(findWidget((Component) e.getSource()), e.getKeyCode()))
					e.consume();
			} finally {
				leave();
			}
		}
	}

	public final void keyTyped(KeyEvent e) {
		if (rootGroup == null)
			return;
		if (tryEnter()) {
			try {
				handleInput(e);
				if (rootGroup.onCharTyped(findWidget((Component) e.getSource()), e.getKeyChar()))
					e.consume();
			} finally {
				leave();
			}
		}
	}

	/**
	 * Clears drag state and stops drag repeats by zeroing the timestamp.
	 */
	final void resetDrag() {
		dragging = false;
		if (dragRepeatTime != 0)
			dragRepeatTime = 0;
	}

	/**
	 * Shows a modal message box and returns 2 for cancel, 4 for yes, 8 for no, 1 otherwise. It
	 * returns -1 if showing fails and 2 if the host cannot be entered.
	 */
	public int lookupIndex(String message, String title, short buttons) {
		// Only the low byte of buttons selects the box type; for example 0x0103 gives type 3.
		final short type = (short) (buttons & 0xFF);
		if (tryEnter()) {
			try {
				boolean wasFocused = isEditing();
				DateContext ctx = getSettings();
				boolean oldBusy = busy;
				// Marks the host busy before the dialog; the saved busy state is restored in
				// finally.
				refreshView();
				// Holds are released while the modal box is open and restored afterwards with the
				// same count.
				int release = ctx.releaseHolds();
				try {
					MessageBox sd = new MessageBox(findFrame(container), title, type, message, this);
					Toolkit.getDefaultToolkit().beep();
					sd.setVisible(true);
					return sd.isCancelled() ? 2 : sd.isYes() ? 4 : sd.isNo() ? 8 : 1;
				} catch (Exception u) {
					System.out.println(message);
					u.printStackTrace();
					return -1;
				} finally {
					ctx.extendHold(release);
					busy = oldBusy;
					// If the host had focus before, focus is requested back only when it was lost
					// during the dialog; otherwise the activity state is re-evaluated.
					if (wasFocused)
						requestRedraw();
					else
						updateRefresh();
				}
			} finally {
				leave();
			}
		}
		return 2;
	}

	/**
	 * Drops cached colours for a changed palette range clamped to slots 8 to 63, then repaints.
	 * Index 2 with offset 70 clears 8 to 63; index 10 with offset 20 clears 10 to 20. A range
	 * wholly above 63 or below 8 is ignored.
	 */
	public void visit(SectionPosition s) {
		if (paletteColors != null) {
			int p = s.getIndex();
			if (p < 8)
				p = 8;
			else if (p > 63)
				return;
			int l = s.getOffset();
			if (l < 8)
				return;
			else if (l > 63)
				l = 63;
			for (int i = p; i <= l; i++) {
				paletteColors[i] = null;
			}
			container.repaint();
		}
	}

	public final void mouseClicked(MouseEvent e) {
		handleInput(e);
	}

	/**
	 * Refreshes the drag-repeat timestamp, so run() waits another 100 ms before replaying. While
	 * dragging, or over a read-only node, it reports the pointer to the document and returns the
	 * node's visibility.
	 */
	private final boolean updateDrag() {
		boolean r = false;
		if (dragRepeatTime != 0)
			dragRepeatTime = System.currentTimeMillis();
		GridCell w = rootGroup.getCurrentNode();
		if (dragging || w.isReadOnly()) {
			document.onAdjust(w, pointerX, pointerY);
			r = w.isVisible();
		}
		return r;
	}

	public final void mouseDragged(MouseEvent e) {
		handleInput(e);
	}

	public final void mouseEntered(MouseEvent e) {
		handleInput(e);
	}

	public final void mouseExited(MouseEvent e) {
		handleInput(e);
	}

	public final void mouseMoved(MouseEvent e) {
		handleInput(e);
	}

	public final void mousePressed(MouseEvent e) {
		handleInput(e);
	}

	public final void mouseReleased(MouseEvent e) {
		handleInput(e);
	}

	public final void paintFull(Graphics g) {
		if (!isAttached()) {
			return;
		}
		// With no clip set, getClipBounds returns the supplied full-container rectangle.
		Rectangle r = g.getClipBounds(new Rectangle(0, 0, container.getWidth(), container.getHeight()));
		// Set before tryEnter so this first paint can already make canRefresh succeed and release
		// pending updates.
		painted = true;
		if (tryEnter()) {
			try {
				document.validateIfDirty();
				TextRenderer context = beginPaintIn(container, g, this, false);
				try {
					document.paintBorder(context, r.x, r.y, r.width, r.height);
				} finally {
					// The context is released in finally, so a failing paint does not keep it.
					GraphicsFactory.getInstance().release(context);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				leave();
			}
		}
	}

	/**
	 * Paints one widget; unlike the other paint methods it neither checks attachment nor validates
	 * the document.
	 */
	public final void paintNode(Graphics g, Widget widget) {
		if (tryEnter()) {
			try {
				TextRenderer context = beginPaintIn(container, g, this, false);
				try {
					document.paintWith(context, widget);
				} finally {
					GraphicsFactory.getInstance().release(context);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				leave();
			}
		}
	}

	public final void paintClip(Graphics g) {
		if (!isAttached()) {
			return;
		}
		Rectangle b = g.getClipBounds(new Rectangle(0, 0, container.getWidth(), container.getHeight()));
		if (tryEnter()) {
			try {
				document.validateIfDirty();
				TextRenderer context = beginPaintIn(container, g, this, false);
				try {
					document.paintOverlay(context, b.x, b.y, b.width, b.height);
				} finally {
					GraphicsFactory.getInstance().release(context);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				leave();
			}
		}
	}

	protected void paste(TextControl tc, Clipboard clipboard) {
		((LinkedTextField) tc).paste(clipboard);
	}

	private final void activateCurrentNode() {
		if (rootGroup != null)
			rootGroup.activateNode();
	}

	/**
	 * These three delegate to the static painters of the push button, check box and choice
	 * controls.
	 */
	public final void drawText(TextRenderer renderer, int x, int y, String text) {
		PushButton.drawButton(renderer, x, y, text);
	}

	public final void drawTextAligned(TextRenderer renderer, int x, int y, String text, int i) {
		CheckBoxWidget.drawCheckBox(renderer, x, y, text, i);
	}

	public final void drawTextClipped(TextRenderer renderer, int x, int y, String text) {
		ChoiceBox.paintChoice(renderer, x, y, text);
	}

	public final void release(TextRenderer renderer) {
		GraphicsFactory.getInstance().release(renderer);
	}

	/**
	 * Bounds are read before removal so the area the component leaves can be repainted. When d is
	 * true the listeners are removed as well.
	 */
	private void detachComponent(Component t, boolean d) {
		Rectangle b = t.getBounds();
		container.remove(t);
		if (d)
			removeListeners(t);
		container.repaint(b.x, b.y, b.width, b.height);
		if (t instanceof Widget)
			findWidget(t).destroy();
	}

	/**
	 * Resolves g the same way as setValueFlag, then detaches the component from the container.
	 */
	public final void setValueFlagOnly(Object g, boolean d) {
		Component c = g instanceof Component ? (Component)g : ((ViewHost)((SheetComponent)g).getPeer()).container;
		detachComponent(c, d);
	}

	public final void removeListeners(Component c) {
		c.removeKeyListener(this);
		c.removeFocusListener(this);
		if (! (c instanceof TextControl) || ((TextControl)c).isEditingAllowed()) {
			c.removeMouseListener(this);
			c.removeMouseMotionListener(this);
		}
		if (c instanceof TextComponent)
			((TextComponent)c).removeTextListener(this);
	}

	public final void setValueOnly(Object g) {
		if (g instanceof Component) {
			Component c = (Component)g;
			removeListeners(c);
		}
	}

	/**
	 * Only repaints the given region; it does not move anything.
	 */
	public final void setBounds(int x, int y, int dx, int dy) {
		container.repaint(x, y, dx, dy);
	}

	/**
	 * Takes focus back into the container when the host is not focused.
	 */
	public final void requestRedraw() {
		if (!isEditing())
			container.requestFocus(); // Take the focus back
	}

	/**
	 * Worker body: under the lock, performs a requested update and, while dragging, replays the
	 * last drag event. repaintPending is cleared in every path, including failure to enter, so a
	 * later beginEdit can schedule again.
	 */
	public final void run() {
		if (tryEnter()) {
			try {
				if (repaintPending) {
					if (dragging) {
						// A drag is replayed at most once per 100 ms, and only if a synthesized
						// drag event exists.
						if (System.currentTimeMillis() - dragRepeatTime >= 100L) {
							if (dragEvent != null) {
								dragRepeatTime = System.currentTimeMillis();
								handleInput(dragEvent);
							}
						}
					}
	
					if (document != null)
						document.update();
				}
			} catch (Throwable g) {
				g.printStackTrace();
			} finally {
				repaintPending = false;
				leave();
			}
		} else
			repaintPending = false;
	}

	public final void reshape(int x, int y, int dx, int dy) {
		container.setBounds(x, y, dx, dy);
	}

	/**
	 * Moves this host's listeners from the old container to the new one; setting the same
	 * container again does nothing.
	 */
	public void setContainer(Container aContainer) {
		if (container == aContainer)
			return;

		if (container != null)
			removeListeners(container);

		container = aContainer;

		if (aContainer != null)
			addListeners(aContainer);
	}

	/**
	 * The override wins unless it is -1, otherwise the current node's index applies. Nothing
	 * happens if the index is unchanged or there is no container.
	 */
	private final void updateCursor() {
		short cur = cursorOverride;
		if (cur == -1)
			cur = rootGroup.getCurrentNode().getIndex();
		if (cur == currentCursor || container == null)
			return;
		currentCursor = cur;
		// -1 is recorded as current but leaves the container's cursor untouched. Indices 0 to 13
		// map to the table below; for example 3 gives E_RESIZE, and 10 and 11 repeat N and W
		// resize.
		if (cur != -1) {
			Cursor[] e =
			{ Cursor.getDefaultCursor(), Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR), Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR), Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR), Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR),
					Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR), Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR), Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR),
					Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR), Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR), Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR), Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR),
					Cursor.getPredefinedCursor(Cursor.HAND_CURSOR), Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) };
			container.setCursor(e[cur]);
		}
	}

	/**
	 * Forces cursor index cursor, -1 to remove the override, and returns the previous override so
	 * the caller can restore it.
	 */
	public final short measureFont(short cursor) {
		short last = cursorOverride;
		cursorOverride = cursor;
		updateCursor();
		return last;
	}

	/**
	 * Sets the container's visibility.
	 */
	public final void setEditable(boolean v) {
		container.setVisible(v);
	}

	/**
	 * Any text change hands the changed TextControl to the root group.
	 */
	public final void textValueChanged(TextEvent e) {
		if (rootGroup != null)
			rootGroup.attachListener((TextControl) e.getSource());
	}

	public void beginEdit() {
		// Mark an update as pending and schedule it once painting is possible
		if (!repaintPending) {
			repaintPending = true;
			if (refreshReady) {
				// The host is attached lazily on the first scheduled update, after canRefresh has
				// succeeded.
				if (!hostAttached) {
					attachHost();
					hostAttached = true;
				}
				getSettings().getTable().execute(actionRunner);
			}
		}
	}
}
