/*
 * Recursive-descent parser that turns formula text into tokens pushed onto the owning
 * RecalcEngine. parse sets the separators and the class state. parseToken then reads one token at
 * a time, putting its kind in evaluationCode and its payload in valueBuffer, refBounds, op,
 * currentFunc or the reference fields. parseLevel applies operator precedence from level 9 down to
 * operands, emitToken pushes operands, arrays and bracketed groups, and parseFunctionCall walks
 * argument lists. adjustCase moves reference and function codes by 32 to fit lastClass, which each
 * function call saves and restores; every syntax error goes through fail.
 */
package formula;

import app.model.BaseSpec;
import app.model.Cell;
import app.model.CellMatrix;
import app.model.TextBuffer;
import com.mirafen.CellException;
import com.mirafen.CellRange2;
import com.mirafen.CellReferenceParser;
import com.mirafen.Sheet;
import com.mirafen.Workbook;
import sheet.format.FormatDefaults;

class FormulaParser extends RangeContext
{
   /**
    * The engine that receives every pushed token and supplies the workbook group and buffers used
    * while resolving names.
    */
   RecalcEngine owner;

   /**
    * When true, tryNamedRef defines a placeholder name for an unknown identifier instead of
    * failing to match it.
    */
   boolean loadAllowed;

   /**
    * The value class the current position expects (32, 64 or 96). adjustCase reads it, and
    * parseFunctionCall sets it per argument from argType and restores it afterwards.
    */
   short lastClass;

   /**
    * Separates values within one row of an array constant, while arraySeparator ends the row; with
    * the default settings that is ',' and ';'.
    */
   char rowSeparator;

   char arraySeparator;

   boolean rowRelative;

   boolean r1c1Mode;

   int parseFlags;
   char decimalPoint;

   /**
    * Parses cell references into refBounds and reports which row and column ends were written as
    * relative.
    */
   CellReferenceParser rangeFlags;

   /**
    * The external reference set by tryQualifiedRef or by a known function name used as NAME(...);
    * emitToken cases 58/59 and emitReference(true) read it.
    */
   CellRef externalRef;

   com.mirafen.DefinedName namedRef;

   DefinedName namedTarget;

   Operator op;

   FunctionBase currentFunc;

   CellRange2 refBounds;

   /**
    * The code of the current token. Besides value and reference codes, parseToken uses 257 for
    * '(', 258 for ')', 259 for an argument separator, 260 for an operator, 264 for '{' and 265 for
    * end of input.
    */
   short evaluationCode;

   char argSeparator;

   /**
    * Nonzero inside a function's argument list, where argSeparator becomes token 259; a bracketed
    * group resets it to 0 for its contents.
    */
   int funcDepth;

   /**
    * Together with secondIndex, the sheet index span from parseReference, kept in order low then
    * high; both are -2 when the prefix names a linked workbook.
    */
   int firstIndex;

   int secondIndex;

   TextBuffer nameBuffer;

   Cell valueBuffer;

   BaseSpec input;

   /**
    * Detail code from the first fail call in a parse; parse clears it, and later failures do not
    * overwrite it.
    */
   short firstErrorCode;

   FormulaParser previousParser;

   FormulaParser(RecalcEngine engine)
   {
      owner = engine;
      refBounds = new CellRange2();
      input = new BaseSpec();
      nameBuffer = new TextBuffer();
      valueBuffer = new Cell();
      rangeFlags = new CellReferenceParser();
   }

   /**
    * Linear scan that returns the first non-null sheet whose name the spec matches, or null.
    */
   private final Sheet findMatch(Workbook book,BaseSpec spec)
   {
      for (int index = 0; index < book.getSheetCount(); index++)
      {
         Sheet sheet = book.getSheet(index);
         if (sheet != null && spec.matches(sheet.getSheetName())) return sheet;
      }
      return null;
   }

   /**
    * Resolves a sheet prefix (the text before '!'): an optional [book] part picks a workbook from
    * the group, then one sheet or a sheet span is matched. A null result means the prefix could
    * not be resolved.
    */
   private final Workbook parseReference(BaseSpec spec)
   {
      Workbook book = jxSheet;
      int start=spec.position;
      if (spec.peek()=='[')
      {
         spec.advance();
         int close = spec.indexOf(']');
         if (close<0) return null;
         // The borrowed buffer is released before the null check, so it is returned on both
         // outcomes.
         BaseSpec bookName = owner.dateContext.obtainCharBuffer(spec.chars,spec.position,close-spec.position);
         book=owner.group.findObject(bookName);
         owner.dateContext.release(bookName);
         if (book==null) return null;
         spec.position=close+1;
      }
      Sheet first = findMatch(book,spec);
      if (first == null)
      {
         // The whole prefix is tried as a linked workbook name only when no bracket part was
         // consumed.
         if (spec.position == start)
         {
            Workbook linked = owner.group.findObject(spec);
            if (linked!=null)
            {
               firstIndex=secondIndex=-2;
               return linked;
            }
         }
         return null;
      }
      Sheet last = first;
      // When text remains after the first sheet, one character is skipped and a second sheet must
      // match, or the whole prefix fails.
      if (!spec.atEnd())
      {
         spec.advance();
         last = findMatch(book,spec);
         if (last == null) return null;
      }
      firstIndex = first.getSheetIndex();
      secondIndex = last.getSheetIndex();
      // The indexes are swapped into order, so a span written as index 4 to index 1 is stored as 1
      // to 4.
      if (firstIndex > secondIndex)
      {
         int temp = firstIndex;
         firstIndex = secondIndex;
         secondIndex = temp;
      }
      return book;
   }

   /**
    * Only codes 64..95 change. With lastClass 96, a code moves up by 32 (68 becomes 100) when the
    * other conditions hold. With lastClass 32 it moves down (68 becomes 36), and 64 becomes 32,
    * which is then replaced by 96. For function codes 65/66, a shift only happens when
    * currentFunc's return class equals lastClass.
    */
   private final short adjustCase(FunctionBase saved,short code)
   {
      // fix the token class to reflect the context
      if (code >= 96 || code < 64)
      {
         return code;
      }
      boolean isFunction = (code == 65 || code == 66);

      if (lastClass == 96
          && (r1c1Mode || code == 64
              || saved.returnClass != 96)
          && (! isFunction || currentFunc.returnClass == 96))
      {
         code+=32;
      }
      else if (lastClass == 32
               && (! isFunction || currentFunc.returnClass==32))
      {
         code -= 32;
         if (code == 32)
         {
            code = 96;
         }
      }
      return code;
   }

   /**
    * Returns 0; every push call below passes this as its offset.
    */
   private final int zeroOffset()
   {
      return 0;
   }

   /**
    * Reads a sheet prefix up to '!' into nameBuffer, then parses a range or a name after it in
    * that workbook. In a quoted prefix, a doubled quote stands for one quote, so 'It''s'!A1 gives
    * the prefix It's. Without a match the input position goes back to start.
    */
   private final boolean tryQualifiedRef()
   {
      boolean found=false;
      int start=input.position;
      boolean quoted=input.skipIf('\'');
      nameBuffer.reset();
      for (;;)
      {
         char c = input.next();
         if (quoted && c=='\'')
         {
            c=input.next();
            if (c=='\'')
            {
               nameBuffer.append('\'');
               continue;
            }
            else if (c=='!') quoted=false;
            else break;
         }
         if (!quoted)
         {
            if (c=='!')
            {
               BaseSpec spec = owner.dateContext.obtainBufferFor(nameBuffer);
               Workbook book = parseReference(spec);
               owner.dateContext.release(spec);
               if (book==null) break;
               externalRef = owner.findOrAddCellRefIn(book, firstIndex, secondIndex,jxSheet);
               found = tryCellRange(true) || tryNamedRef(book,externalRef.formula);
               break;
            }
            // An unquoted separator before any '!' means this is not a qualified reference.
            if (TextBuffer.isSeparator(c)) break;
         }
         if (c == '\0') break;
         nameBuffer.append(c);
      }
      if (found==false) input.position=start;
      return found;
   }

   /**
    * Assumes the FunctionBase list is sorted by first character. It skips entries whose first
    * letter is lower, tries only the run that shares the input's first letter, and stops at the
    * first different letter.
    */
   private final boolean tryFunctionStart()
   {
      // look for callable function name
      char first = Character.toUpperCase(input.peek());
      for (FunctionBase func = FunctionBase.head; func != null; func = func.next)
      {
         if (first <= func.name[0])
         {
            do
            {
               if (first != func.name[0]) return false;
               if (matchFunctionName(func,func.name)) return true;
            }
            while ((func = func.next) != null);
            return false;
         }
      }
      return false;
   }

   /**
    * Checks from index 1 because tryFunctionStart already compared the first letter, and expects
    * stored names in upper case. After a full match, whitespace is skipped. A following '(' makes
    * a call (code 66 for varArgs functions, 65 otherwise). A following letter or digit means the
    * name is only a prefix of a longer word.
    */
   private final boolean matchFunctionName(FunctionBase func, char []name)
   {
      int j=1;
      while (true)
      {
         char c = input.charAt(input.position + j);
         if (j==name.length)
         {
            // wordChar is taken before the whitespace skip, so a name followed by spaces and then
            // a letter is still not a match.
            boolean wordChar = c>='0' && c<='9' || Character.isLetter(c);
            // Skip whitespace between the function name and the left bracket "("
            while ( c==' ' || c=='\t' || c=='\r' || c=='\n' )
               c = input.charAt(input.position + ++j);

            if (c=='(')
            {
               currentFunc = func;
               evaluationCode = (short)(func.varArgs ?  66 : 65);

               // skip past the name and whitespace
               input.skip(j);
               return true;
            }
            if (wordChar)
            {
               break;
            }
            // Without a bracket, funcId 34 and 35 become boolean literals (type 3) with values 1
            // and 0, under code 29.
            if (func.funcId==34)
            {
               valueBuffer.type=3;
               valueBuffer.number=1;
               evaluationCode=29;

               // skip past the name and whitespace
               input.skip(j);
               return true;
            }
            if (func.funcId==35)
            {
               valueBuffer.type=3;
               valueBuffer.number=0;
               evaluationCode=29;

               // skip past the name and whitespace
               input.skip(j);
               return true;
            }
            break;
         }
         if (name[j]!=Character.toUpperCase(c))
         {
            break;
         }
         j++;
      }
      return false;
   }

   /**
    * Reads an identifier that starts with a letter, '_' or '\\' and may go on with digits, '.',
    * '?' and the same characters, up to 255 chars. It is looked up in book's names. If a name is
    * found, the text is consumed and the code is set to 89 when a link is given or 67 when not.
    */
   private final boolean tryNamedRef(Workbook book,CellFormula link)
   {
      // find name length
      boolean found = false;
      int length = 0;
      char c = input.peek();
      if (c=='_' || c=='\\' || Character.isLetter(c))
      {
         do
         {
            c = input.charAt(input.position + ++length);
         }
         while ( ((c>='0'&& c<='9') || Character.isLetter(c) || c=='_' || c=='.' || c=='\\' || c=='?')
         && length<255 );
      }

      if (length!=0)
      {
         // try matching a name in the existing tables
         String name = new String(input.chars,input.position,length);
         namedRef = book.getNamedDefinition(name);
         if (namedRef==null && loadAllowed)
         {
            try
            {
               // Defines a placeholder name so the lookup below can find it; a CellException is
               // ignored and leaves namedRef null, so no match is made.
               book.defineNameFormula(0,0,name, null,256);
               namedRef=book.getNamedDefinition(name);
            }
            catch (CellException ex)
            {
               // ignore
            }
         }
         if (namedRef != null)
         {
            input.skip(length);
            if (link != null)
            {
               // When the link points back to this workbook, the local definition is kept;
               // otherwise the name is recorded in the link and namedRef is cleared.
               if (link.cell == jxSheet) namedTarget = null;
               else
               {
                  namedTarget = link.findOrAddName(name);
                  namedRef = null;
               }
               evaluationCode = 89;
            }
            else evaluationCode = 67;
            found = true;

            // see if we have a function call of the form NAME(...)
            int nameEnd = input.position;
            input.skipSpaces();
            // For NAME(...), an unknown function is called through table[255] with the name pushed
            // first as the callee. A known function name is instead bound through a new external
            // link under an empty formula. Both set code 34 so that emitToken goes on with
            // parseFunctionCall.
            if (input.peek() == '(')
            {
               if (link!=null)
               {
                  // no function calls on external names
                  found = false;
               }
               else if ((currentFunc = FunctionBase.lookup(name))==null)
               {
                  currentFunc = FunctionBase.table[255];
                  emitReference(false);
               }
               else
               {
                  // add an external link and an external name
                  evaluationCode = 57;
                  externalRef = owner.findOrAddCellRef(owner.findOrAddFormula(null,true,"",jxSheet),-2,-2);
                  namedTarget = externalRef.formula.findOrAddName(name);
                  namedRef = null;
                  emitReference(true);
               }
               evaluationCode = 34;
            }
            else input.position = nameEnd;
         }
      }
      return found;
   }

   /**
    * Returns the first operator in the list whose text matches at the current position and suits
    * the mode. Mode 0 (operand expected) accepts only prefix operators, and the other modes accept
    * only non-prefix ones. Because the first match wins, an operator whose text begins a longer
    * one can hide it unless the longer one comes first in the list.
    */
   private final boolean tryOperator(short mode)
   {
      op = Operator.head;
      while (op!=null)
      {
         char[]opChars = op.chars;
         int j=0;
         for (;;)
         {
            if (j==opChars.length)
            {
               if (mode!=0?!op.prefix : op.prefix)
               {
                  input.skip(j);
                  evaluationCode=260;
                  return true;
               }
               break;
            }
            if (opChars[j]!= input.charAt(input.position + j)) break;
            j++;
         }
         op = op.next;
      }
      return false;
   }

   /**
    * Reads the next operand token; a ')' or argument separator there is syntax error 1.
    */
   private final void parseTop() throws CellException
   {
      parseToken((short)0);
      if (evaluationCode == 258 || evaluationCode == 259)
      {
         fail((short)1);
      }
   }

   /**
    * Mode 0 expects an operand and mode 1 an operator. Only in mode 1 is one leading space noted.
    * If that space is followed by '(' or by text no operator matches, it becomes operator 15, and
    * the position is set to start+1 so that only the space is consumed. Returns false only at end
    * of input, without running adjustCase.
    */
   private final boolean parseToken(short mode) throws CellException
   {
      FunctionBase save = currentFunc;

      int start=input.position;
      boolean spaceBefore = mode==1 && input.skipIf(' ');
      input.skipSpaces();

      char c = input.peek();
      // Numbers are tried before anything else, and only where an operand is expected.
      if (mode==0 && (Character.isDigit(c) || c==decimalPoint) && valueBuffer.parseLiteral(input, decimalPoint))
      {
         evaluationCode = 31;
      }
      else if (c==argSeparator && funcDepth!=0)
      {
         evaluationCode = 259;
         input.advance();
      }
      else
      {
         switch (c)
         {
            case '(':
               if (spaceBefore)
               {
                  evaluationCode=260;
                  op=Operator.find((short)15);
                  input.position=start+1;
                  break;
               }
               evaluationCode = 257;
               input.advance();
               break;

            case ')':
               evaluationCode = 258;
               input.advance();
               break;

            case '"':

               //# Get string
               input.advance();
               // Inside a string a doubled quote stands for one quote. Reaching the end of input
               // fails with 5, and a 256th char fails with 6; fail throws, so nothing after it
               // runs.
               TextBuffer text = valueBuffer.textBuffer(0);
               for (;;)
               {
                  c = input.next();
                  if (c=='\0') {input.position=start; fail((short)5);}
                  if (c=='"')
                  {
                     c=input.peek();
                     if (c!='"') break;
                     input.advance();
                  }
                  if (text.length >= 255)
                  {
                     input.position=start;
                     fail((short)6);
                  }
                  text.append(c);
               }
               evaluationCode = 23;
               break;

            case '{':
               evaluationCode = 264;
               input.advance();
               break;

            default:
               if (c=='\0')
               {
                  evaluationCode = 265;
                  return false;
               }

               // check for operators except names
               if (!Character.isLetter(c) && tryOperator(mode))
               {
                  break;
               }
               if (mode==0)
               {
                  // try functions, qualified references, cell ranges, names and literals
                  if (tryFunctionStart() || tryQualifiedRef() || tryCellRange(false)
                   || tryNamedRef(jxSheet,null))
                  {
                     break;
                  }
                  // Text that is not a function, reference or name may still be read by
                  // parseLiteral; that literal gets code 28.
                  if (valueBuffer.parseLiteral(input, decimalPoint))
                  {
                     evaluationCode=28;
                        break;
                  }
               }
               else if (spaceBefore)
               {
                  evaluationCode=260;
                  op=Operator.find((short)15);
                  input.position=start+1;
                  break;
               }
               input.position=start;
               fail((short)1);
         }
      }

      // adjust the token class to the context
      evaluationCode = adjustCase(save,evaluationCode);
      return true;
   }

   /**
    * Parses one cell or a span, with codes 68/69, or 90/91 after a sheet prefix. Relative ends are
    * stored as offsets from firstRow/firstCol, masked to 30 and 15 bits so negative offsets wrap.
    * Row 2 with firstRow 5 stores 1073741821, and column 1 with firstCol 3 stores 32766.
    */
   private final boolean tryCellRange(boolean name)
   {
      // try to parse a cell reference
      if (rangeFlags.parseRange(input, refBounds, true))
      {
         evaluationCode = (short)(name ? 90 : 68);
         // adjust references that are RELATIVE (not ABSOLUTE)
         if (rangeFlags.isRow1Relative()) refBounds.row1 = ((refBounds.row1 - firstRow) & 0x3FFFFFFF);
         if (rangeFlags.isCol1Relative()) refBounds.col1 = ((refBounds.col1 - firstCol) & 0x7FFF);

         // parsed a range?
         if (rangeFlags.isParsed())
         {
            evaluationCode = (short)(name ? 91 : 69);
            if (rangeFlags.isRow2Relative()) refBounds.row2 = ((refBounds.row2 - firstRow) & 0x3FFFFFFF);
            if (rangeFlags.isCol2Relative()) refBounds.col2 = ((refBounds.col2 - firstCol) & 0x7FFF);
         }
         return true;
      }
      return false;
   }

   /**
    * Succeeds only when the top level stops at end of input (265); a leftover token such as a
    * stray ')' ends in CellException 4 here. rc starts lastClass at 32 rather than 64.
    */
   final ParsedFormula parse(BaseSpec text,
                             boolean rc, boolean r1c1, int flags) throws CellException
   {
      owner.initStack(r1c1);
      // clear last error
      firstErrorCode = 0;
      this.input.setChars(text.chars, text.position, text.end - text.position);
      this.rowRelative=rc;
      this.lastClass=(short)(rc?32:64);
      this.r1c1Mode=r1c1;

      // Set parse flags
      parseFlags = flags;
      FormatDefaults defaults = FormatDefaults.getInstance();

      // Set the argument separator, row separator and array separator.
      if ( (flags&0xff) != 0 )
      {
         argSeparator = defaults.listSeparator;
         rowSeparator = defaults.rowSeparator;
         arraySeparator=defaults.arraySeparator;
         decimalPoint=defaults.decimalSeparator;
      }
      else
      {
         decimalPoint='.';
         argSeparator=',';
         rowSeparator = ',';
         arraySeparator=';';
      }
      funcDepth=0;
      if (parseToken((short)0))
      {
         parseLevel(9);
         if (evaluationCode==265) return owner.getRight();
      }

      throw new CellException((short)4);
   }

   /**
    * Starts after the function name. It expects '(', parses arguments with lastClass set from
    * argType for each position, and pushes the call when ')' arrives. An empty argument, as in
    * F(,x) or F(x,), is pushed as token 22. A fixed-count function with too few arguments fails
    * with 7, and one with too many or with no closing ')' fails with 2.
    */
   private final void parseFunctionCall() throws CellException
   {
      FunctionBase save = currentFunc;
      boolean varying = save.funcId == 255;

      short saveId = save.funcId;
      short fc=evaluationCode;
      int argumentIndex = 0;
      funcDepth++;

      short saveClass = lastClass;

      //
      // Parse function arguments
      //
      if (!parseToken((short)0) || evaluationCode != 257)
      {
         fail((short)3);
      }
      while (true)
      {
         lastClass = save.argType(argumentIndex+1);
         if (!parseToken((short)0))
         {
            break;
         }

         // Handle missing and special case arguments

         if (evaluationCode == 258)
         {
            // Reached on ')' right after a separator, as in F(a,), so the empty last argument is
            // counted; F() pushes nothing.
            if (argumentIndex!=0)
            {
               // an empty last argument
               argumentIndex++;
               owner.pushToken((short)22, zeroOffset(),1); // size = 1
            }
            if (!varying && argumentIndex < save.minArgs)
            {
               break;
            }
         }
         else if (!varying && argumentIndex == save.maxArgs)
         {
            // Too many parameters
            fail((short)2);
         }
         else {
            // Get next argument and allow missing argument
            if (evaluationCode == 259)
            {
               // An empty argument is pushed as token 22 while more may follow; otherwise it goes
               // through parseLevel.
               if (varying || argumentIndex+1<save.maxArgs)
               {
                  // Add missing argument
                  owner.pushToken((short)22, zeroOffset(),1);
               }
               else
               {
                  // Parse next argument
                  parseLevel(9);
               }
            }
            else
            {
               parseLevel(9);
            }
            argumentIndex++;
         }

         // Functions 1 and 100 push extra entries after each argument: pushFrame or pushArrayToken
         // after the first, and pushBuffer after each later one.
         if (saveId == 1 || saveId == 100)
         {
            if (argumentIndex!=1)
            {
               owner.pushBuffer();
            }
            else
            {
               if (saveId == 1) owner.pushFrame();
               else owner.pushArrayToken();
            }
         }

         if (evaluationCode != 259)
         {
            break;
         }
         // Did we reach the last argument of a non-varying function?
         if (!varying && argumentIndex == save.maxArgs)
         {
            fail((short)2);
         }
      }

      if ( !varying )
      {
         if ( argumentIndex<save.minArgs )
         {
            fail((short)7);
         }
         else if ( argumentIndex>save.maxArgs )
         {
            fail((short)2);
         }
      }

      if (evaluationCode != 258)
      {
         fail((short)2);
      }

      // add in function and array size

      if (varying || save.minArgs != save.maxArgs)
      {
         // For a varying call the count passed is one more than the parsed arguments, so F(a,b)
         // gives 3.
         if (varying)
         {
            argumentIndex++;
         }
         owner.pushFunctionCall(saveId,argumentIndex,fc,zeroOffset());
      }
      else
      {
         owner.pushFunction(saveId, fc,zeroOffset());
      }

      // The saved class, depth and function are restored so that an enclosing call such as
      // F(G(x),y) goes on with its own argument types.
      lastClass = saveClass;

      funcDepth--;
      currentFunc = save;
   }

   /**
    * Precedence climbing from level 9 down to level 0, where emitToken reads the operand.
    * Operators are pushed after their operands. Same-level binary operators group left, so "a op b
    * op c" gives a b op c op. A prefix operator's operand is parsed at the same level before the
    * operator is pushed.
    */
   private final void parseLevel(int level) throws CellException
   {
      if (evaluationCode==260 && level==op.precedence && op.prefix)
      {
         // parse prefix operator
         Operator pending = op;
         parseTop();
         parseLevel(level);
         pushOperator(pending);
         return;
      }

      // parse operand
      if (level>0)
      {
         parseLevel(level-1);
      }
      else
      {
         emitToken();
      }

      // parse remaining operands
      while (evaluationCode == 260 && level == op.precedence)
      {
         Operator pending = op;
         // A postfix operator is pushed at once, and the next token is read in operator mode.
         if (pending.postfix)
         {
            pushOperator(pending);
            parseToken((short)1);
         }
         else {
            parseTop();
            if (level>0)
            {
               parseLevel(level-1);
            }
            else
            {
               emitToken();
            }
            pushOperator(pending);
         }
      }
   }

   private final void emitToken() throws CellException
   {
      boolean more=true;
      short code = evaluationCode;
      // map reference and array class codes onto the base code
      if (code < 257 && code >= 64)
      {
         if (code <= 95) code -= 32;
         else if (code <= 127) code -= 64;
      }
      switch (code)
      {
         case 23:
         case 28:
         case 29:
         case 31:
            owner.pushConstant(valueBuffer, zeroOffset());
            break;

         case 33:
         case 34:
            parseFunctionCall();
            break;

         case 35:
            emitReference(false);
            break;

         case 36:
            owner.pushCellAddress(refBounds.row1, refBounds.col1,
                  rangeFlags.isRow1Relative(), rangeFlags.isCol1Relative(), evaluationCode, zeroOffset());
            break;

         case 37:
            owner.pushRangeRef(refBounds.row1, refBounds.col1,
                  refBounds.row2, refBounds.col2,
                  rangeFlags.isRow1Relative(), rangeFlags.isCol1Relative(), rangeFlags.isRow2Relative(), rangeFlags.isCol2Relative(),evaluationCode, zeroOffset());
            break;

         case 57:
            emitReference(true);
            break;

         case 58:
            owner.pushCellRefNode(externalRef, refBounds.row1,refBounds.col1,
                  rangeFlags.isRow1Relative(), rangeFlags.isCol1Relative(),evaluationCode, zeroOffset());
            break;

         case 59:
            owner.pushAreaRef(externalRef, refBounds.row1, refBounds.col1,
                  refBounds.row2, refBounds.col2,
                  rangeFlags.isRow1Relative(), rangeFlags.isCol1Relative(), rangeFlags.isRow2Relative(), rangeFlags.isCol2Relative(),evaluationCode, zeroOffset());
            break;

         // A bracketed group clears funcDepth so that an argument separator inside it is not
         // treated as the end of an argument. An empty group fails with 1, and a missing ')' fails
         // with 2.
         case 257:
         {
            int savedDepth = funcDepth;
            funcDepth = 0;
            parseToken((short)0);
            if (evaluationCode==258) fail((short)1);
            parseLevel(9);
            if (evaluationCode!=258) fail((short)2);
            owner.closeFrame();
            funcDepth = savedDepth;
            break;
         }

         case 258:
         case 259:
            // ')' and the separator stay current for the caller, so no next token is read.
            more=false;
            break;

         // Reads an array constant of literals only, where a leading '-' is allowed just before a
         // number. For {1,2;3,4}: 1 and 2 fill row 0, and ';' sets width 2. 3 and 4 fill row 1,
         // and '}' checks that it also has width 2 before the 2x2 matrix is pushed.
         case 264:
         {
            int row = 0, width = 0, col = 0;

            CellMatrix mtx = new CellMatrix();
            while (true)
            {
               input.skipSpaces();
               boolean minus = input.skipIf('-');
               parseToken((short)0);
               if (minus)
               {
                  // only a number takes a leading minus
                  if (evaluationCode != 31)
                     fail((short)1);
                  valueBuffer.number = -valueBuffer.number;
               }

               // parse value type
               switch(evaluationCode)
               {
                  case 23:
                  case 28:
                  case 29:
                  case 31:
                     // add to array
                     if ( row >=mtx.getRows() ||  col >=mtx.getCols())
                     {
                        // grow the array to the new dimensions
                        mtx.ensureSize(row+1,col+1);
                     }
                     mtx.getCell(row,col).copyFrom(valueBuffer);

                     col++;
                     input.skipSpaces();
                     char c = input.next();
                     if (c == rowSeparator) continue;
                     if (c == arraySeparator || c=='}')
                     {
                        if ( row++==0) width=col;
                        else if (col!=width) fail((short)1);
                        if (c=='}')
                        {
                           owner.pushArrayConst(mtx, true, adjustCase(currentFunc , (short)64), zeroOffset());

                           // no more values
                           break;
                        }
                        col = 0;
                        continue;
                     }
                  // Falling through here means the value was followed by something other than a
                  // separator or '}', as in {1 2}, which fails with 1.
                  default: fail((short)1);
               }
               break;
            }
            break;
         }

         default:
            // unexpected token
            fail((short)1);
      }

      // After an operand, the next token is read in operator mode.
      if (more) parseToken((short)1);
   }

   private final void emitReference(boolean external)
   {
      if (!external) owner.pushNode(new CellRefToken(namedRef,evaluationCode, zeroOffset()),1);
      else
      {
         owner.pushNode(new NamedRef(externalRef, namedRef, namedTarget,evaluationCode, zeroOffset()),1);
      }
   }

   private final void pushOperator(Operator operator)
   {
      owner.pushOperator(operator, zeroOffset());
   }

   /**
    * Only the first detail code is kept; the thrown exception always carries 4.
    */
   private final void fail(short code) throws CellException
   {
      if (firstErrorCode==0) firstErrorCode=code;
      throw new CellException((short)4);
   }
}
