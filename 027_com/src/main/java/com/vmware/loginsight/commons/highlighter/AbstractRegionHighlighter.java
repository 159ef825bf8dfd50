/*
 * Copies an HTML string into an output buffer step by step while tracking a text position, so
 * subclasses can stop at given positions and add markup there. skipToPosition moves through the
 * input counting only visible characters: tags are copied whole without moving the position, an
 * entity such as &amp; counts as one column, and a carriage return starts a new row. skipToEnd
 * then copies whatever input is left. The reader and position are shared state that only moves
 * forward, so calls must come in text order.
 */
package com.vmware.loginsight.commons.highlighter;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

abstract class AbstractRegionHighlighter {

   private final Reader inputReader;
   protected final StringBuilder outputStringBuilder;
   /**
    * Column and row of the next visible character to be read; it starts at (0,0).
    */
   private Position currentPosition;

   protected AbstractRegionHighlighter(String inputHtml) {
      inputReader = new StringReader(inputHtml);
      outputStringBuilder = new StringBuilder();
      currentPosition = new Position(0, 0);
   }

   protected final Position getCurrentPosition() {
      return currentPosition;
   }

   protected final void skipToPosition(Position position) throws IOException {
      while (!atEOF() && position.compareTo(currentPosition) > 0) {
         if (position.compareTo(currentPosition) <= 0) {
            break;
         }

         if (atTag()) {
            skipTags();
         }

         inputReader.mark(1);
         int c = inputReader.read();
         switch (c) {
            case '\r':
               outputStringBuilder.append((char) c);
               // Setting column to -1 makes the next character on the new row land on column 0.
               currentPosition = new Position(-1, currentPosition.row + 1);
               break;
            case '&':
               // The reset puts '&' back, so readEntity copies the whole entity through its ';'
               // and the position advances by one column for it.
               inputReader.reset();
               outputStringBuilder.append(readEntity());
               currentPosition = new Position(currentPosition.column + 1, currentPosition.row);
               break;
            case -1:
               break;
            default:
               outputStringBuilder.append((char) c);
               currentPosition = new Position(currentPosition.column + 1, currentPosition.row);
         }
      }
   }

   protected final void skipToEnd() throws IOException {
      while (true) {
         int c = inputReader.read();
         if (c == -1) {
            break;
         } else {
            outputStringBuilder.append((char) c);
         }
      }
   }

   protected final boolean atEOF() throws IOException {
      inputReader.mark(1);
      int c = inputReader.read();
      inputReader.reset();

      return c == -1;
   }

   private final boolean atTag() throws IOException {
      inputReader.mark(1);
      int c = inputReader.read();
      inputReader.reset();

      return c == '<';
   }

   protected void skipTags() throws IOException {
      while (atTag()) {
         outputStringBuilder.append(readTag());
      }
   }

   private final String readTag() throws IOException {
      return readUntil('>');
   }

   private final String readEntity() throws IOException {
      return readUntil(';');
   }

   /**
    * Returns the characters up to and including endChar, or everything to the end of input if
    * endChar never appears.
    */
   private final String readUntil(char endChar) throws IOException {
      int c;
      StringBuilder stringBuilder = new StringBuilder();
      while ((c = inputReader.read()) != -1) {
         stringBuilder.append((char) c);

         if (c == endChar) {
            break;
         }
      }

      return stringBuilder.toString();
   }

}
