package app.stream;

public class StringCharSource extends CharSource {
    private String text;
    private int index;
    private int length;
    public StringCharSource( String _text ) {
        text=_text;
        index=0;
        length=text.length();
    }
    public final char read() {
        if( index<length )
            return text.charAt(index++);
        return '\u0000';
    }
    public final void reset() {
        index=0;
    }
}
