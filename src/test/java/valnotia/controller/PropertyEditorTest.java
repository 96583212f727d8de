/*
 * Tests drive PropertyEditor by calling its AWT listeners by hand, then check system properties,
 * the saved properties file, the two lists' rows and which buttons are enabled. startMain runs
 * once for the class: it writes a properties file into a temporary user home, points user.home and
 * java.home at temporary folders, runs main and keeps the PropertyEditor window that main opened.
 * The tests share this static state, so any test that changes user.home sets it back in a finally
 * block. restore disposes every window and puts back the system properties copied before the
 * start.
 */
package valnotia.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives PropertyEditor as its main joins it, with user.home and java.home pointed at a temporary
 * folder, so that no staroffice.properties is left behind.
 */
public class PropertyEditorTest
{
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Copy of the system properties taken before any change, so restore can undo user.home,
	 * java.home and every pe.* key that the tests set.
	 */
	private static Properties saved;
	private static File userHome, javaHome;
	private static PropertyEditor started;

	@BeforeClass
	public static void startMain() throws Exception
	{
		// Cloned because setProperty changes the live object; without the copy, restore would put
		// back the already changed properties.
		saved = ( Properties )System.getProperties().clone();
		userHome = folder.newFolder( "user" );
		javaHome = folder.newFolder( "java" );
		// In the file this reads a backslash then t, which Properties loading turns into a tab.
		// The java.vendor line lets the test check that a startup key is not overridden by the
		// file.
		write( userHome, "pe.loaded=a\\tb\njava.vendor=forged\n" );
		// AWT reads its font configuration below java.home when a font is first used
		new Label().getFontMetrics( new Font( "Dialog", Font.PLAIN, 10 ) );
		// Set only after the font call above, so AWT has already found its font files under the
		// real java.home.
		System.setProperty( "user.home", userHome.getPath() );
		System.setProperty( "java.home", javaHome.getPath() );
		PropertyEditor.main( new String[ 0 ] );
		// main does not return the window, so it is taken from the open windows; if there are
		// several, the last PropertyEditor found is kept.
		for( Window w : Window.getWindows() )
			if( w instanceof PropertyEditor )
				started = ( PropertyEditor )w;
	}

	@AfterClass
	public static void restore()
	{
		for( Window w : Window.getWindows() )
			w.dispose();
		System.setProperties( saved );
	}

	@Test
	public void startLoadsTheFileAndListsStartupKeysApart()
	{
		assertEquals( "a\tb", System.getProperty( "pe.loaded" ) );
		// The file's forged java.vendor must not replace the running value.
		assertEquals( saved.getProperty( "java.vendor" ), System.getProperty( "java.vendor" ) );
		assertTrue( started.isVisible() );

		String[] upper = started.m_DefaultList.getItems(), lower = started.m_List.getItems();
		// Each row is a key padded with spaces, then the value. The first space in a row falls
		// right after the key, so its index plus 2 is a value column two spaces past that key. The
		// maximum over both lists is the shared column: for example, if java.vendor (11
		// characters) were the longest key, values would start at 13.
		int width = 0;
		for( String row : upper )
			width = Math.max( width, row.indexOf( ' ' ) + 2 );
		for( String row : lower )
			width = Math.max( width, row.indexOf( ' ' ) + 2 );
		// The upper list holds startup keys with their raw values. The lower list holds the file's
		// keys with their values escaped, so the tab shows as a backslash and t.
		assertTrue( Arrays.asList( upper ).contains( pad( "java.vendor", width ) + saved.getProperty( "java.vendor" ) ) );
		assertTrue( Arrays.asList( lower ).contains( pad( "pe.loaded", width ) + "a\\tb" ) );
		assertSorted( upper );
		assertSorted( lower );
	}

	@Test
	public void startFallsBackToJavaHome() throws Exception
	{
		// A fresh folder with no properties file, so main has to read the one under java.home.
		File empty = folder.newFolder();
		write( javaHome, "pe.fallback=1\n" );
		System.setProperty( "user.home", empty.getPath() );
		try
		{
			PropertyEditor.main( new String[ 0 ] );
		}
		finally
		{
			System.setProperty( "user.home", userHome.getPath() );
			// Removes the fallback file so that other tests find no file under java.home.
			new File( javaHome, PropertyEditor.FILENAME ).delete();
		}
		assertEquals( "1", System.getProperty( "pe.fallback" ) );
	}

	@Test
	public void pickingALowerRowFillsTheFields()
	{
		// The value holds a real tab; the field is expected to show it escaped.
		System.setProperty( "pe.pick", "x\ty" );
		PropertyEditor editor = open();
		String[] rows = editor.m_List.getItems();
		for( int i = 0; i < rows.length; i++ )
			if( rows[ i ].startsWith( "pe.pick " ) )
				pick( editor.m_List, i );
		assertEquals( "pe.pick", editor.m_KeyInput.getText() );
		assertEquals( "x\\ty", editor.m_ValueInput.getText() );

		// Picking a row of the upper startup list is expected to leave the key field unchanged.
		pick( editor.m_DefaultList, 0 );
		assertEquals( "pe.pick", editor.m_KeyInput.getText() );
	}

	@Test
	public void setStoresUnescapedValueInSortedRowAndFile() throws Exception
	{
		PropertyEditor editor = open();
		type( editor, "pe.set", "a\\tb\\\\c\\u0041" );
		press( editor.m_SetButton );
		assertEquals( "a\tb\\cA", System.getProperty( "pe.set" ) );
		assertEquals( "a\tb\\cA", saved( userHome ).getProperty( "pe.set" ) );
		// The length of m_Delemiters is used as the current value column.
		int width = editor.m_Delemiters.length;
		assertTrue( Arrays.asList( editor.m_List.getItems() ).contains( pad( "pe.set", width ) + "a\\tb\\\\cA" ) );
		assertSorted( editor.m_List.getItems() );

		// a longer key moves the value column; the other rows keep their values
		String longKey = "pe.set." + pad( "", width ).replace( ' ', 'x' );
		type( editor, longKey, "v" );
		press( editor.m_SetButton );
		width = longKey.length() + 2;
		String[] rows = editor.m_List.getItems();
		assertTrue( Arrays.asList( rows ).contains( pad( "pe.set", width ) + "a\\tb\\\\cA" ) );
		assertTrue( Arrays.asList( rows ).contains( pad( longKey, width ) + "v" ) );

		// a changed value replaces the row of its key
		type( editor, "pe.set", "v2" );
		press( editor.m_SetButton );
		// The row count is unchanged, so the row was replaced rather than added.
		assertEquals( rows.length, editor.m_List.getItemCount() );
		assertTrue( Arrays.asList( editor.m_List.getItems() ).contains( pad( "pe.set", width ) + "v2" ) );
	}

	@Test
	public void setSavesToJavaHomeWhenUserHomeFails() throws Exception
	{
		// A directory that does not exist, so saving under user.home fails and the file is
		// expected under java.home.
		System.setProperty( "user.home", new File( userHome, "missing" ).getPath() );
		try
		{
			PropertyEditor editor = open();
			type( editor, "pe.user", "1" );
			press( editor.m_SetButton );
		}
		finally
		{
			System.setProperty( "user.home", userHome.getPath() );
		}
		assertEquals( "1", saved( javaHome ).getProperty( "pe.user" ) );
	}

	@Test
	public void deleteRemovesPropertyRowAndSavedKey() throws Exception
	{
		PropertyEditor editor = open();
		type( editor, "pe.delete", "1" );
		press( editor.m_SetButton );
		// An empty value with an existing key is what enables Delete.
		type( editor, "pe.delete", "" );
		press( editor.m_DeleteButton );
		assertNull( System.getProperty( "pe.delete" ) );
		assertNull( saved( userHome ).getProperty( "pe.delete" ) );
		for( String row : editor.m_List.getItems() )
			assertFalse( row.startsWith( "pe.delete " ) );
		// The key is gone, so Delete is disabled again.
		assertFalse( editor.m_DeleteButton.isEnabled() );
	}

	@Test
	public void buttonsRefuseHarmlessMistakes()
	{
		System.setProperty( "pe.exists", "1" );
		PropertyEditor editor = open();
		// An empty key, a key with a space and a startup key each disable both buttons.
		for( String key : new String[] { "", "pe.a b", "java.vendor" } )
		{
			type( editor, key, "v" );
			assertFalse( key, editor.m_SetButton.isEnabled() );
			assertFalse( key, editor.m_DeleteButton.isEnabled() );
		}
		type( editor, "pe.absent", "" );
		assertFalse( editor.m_SetButton.isEnabled() );
		type( editor, "pe.absent", "v" );
		assertTrue( editor.m_SetButton.isEnabled() );
		assertFalse( editor.m_DeleteButton.isEnabled() );
		type( editor, "pe.exists", "" );
		assertFalse( editor.m_SetButton.isEnabled() );
		assertTrue( editor.m_DeleteButton.isEnabled() );
	}

	@Test
	public void typedBackslashIsDoubledSoSetStoresOne()
	{
		PropertyEditor editor = open();
		type( editor, "pe.backslash", "a\\" );
		// The caret sits after the backslash, as if it had just been typed; the listener is
		// expected to double it.
		editor.m_ValueInput.setCaretPosition( 2 );
		KeyEvent typed = new KeyEvent( editor.m_ValueInput, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_BACK_SLASH, '\\' );
		for( KeyListener l : editor.m_ValueInput.getKeyListeners() )
			l.keyReleased( typed );
		assertEquals( "a\\\\", editor.m_ValueInput.getText() );
		press( editor.m_SetButton );
		assertEquals( "a\\", System.getProperty( "pe.backslash" ) );
	}

	@Test
	public void convertOutToStringUndoesEscapesAndKeepsBrokenOnes()
	{
		assertEquals( "\t\n\r\\\u00e9x", PropertyEditor.convertOutToString( "\\t\\n\\r\\\\\\u00e9x" ) );
		// An unknown escape and a trailing lone backslash are kept as written.
		assertEquals( "\\q\\", PropertyEditor.convertOutToString( "\\q\\" ) );
		assertEquals( "\\uzzzz", PropertyEditor.convertOutToString( "\\uzzzz" ) );
		assertEquals( "\\u12", PropertyEditor.convertOutToString( "\\u12" ) );
	}

	private static PropertyEditor open()
	{
		PropertyEditor editor = new PropertyEditor( new Frame() );
		editor.setVisible( true );
		return editor;
	}

	/**
	 * Sets the key first, then the value, firing each text listener by hand so that button states
	 * are recomputed right away.
	 */
	private static void type( PropertyEditor editor, String key, String value )
	{
		for( TextField field : new TextField[] { editor.m_KeyInput, editor.m_ValueInput } )
		{
			field.setText( field == editor.m_KeyInput ? key : value );
			for( TextListener l : field.getTextListeners() )
				l.textValueChanged( new TextEvent( field, TextEvent.TEXT_VALUE_CHANGED ) );
		}
	}

	private static void press( Button button )
	{
		// A disabled button fails the test instead of being pressed silently.
		assertTrue( button.getLabel(), button.isEnabled() );
		for( ActionListener l : button.getActionListeners() )
			l.actionPerformed( new ActionEvent( button, ActionEvent.ACTION_PERFORMED, button.getLabel() ) );
	}

	private static void pick( List list, int row )
	{
		list.select( row );
		for( ItemListener l : list.getItemListeners() )
			l.itemStateChanged( new ItemEvent( list, ItemEvent.ITEM_STATE_CHANGED, list.getItem( row ), ItemEvent.SELECTED ) );
	}

	/**
	 * A key already as wide as the column comes back unchanged.
	 */
	private static String pad( String key, int width )
	{
		StringBuilder row = new StringBuilder( key );
		while( row.length() < width )
			row.append( ' ' );
		return row.toString();
	}

	private static void assertSorted( String[] rows )
	{
		String[] sorted = rows.clone();
		Arrays.sort( sorted );
		assertEquals( Arrays.asList( sorted ), Arrays.asList( rows ) );
	}

	private static void write( File dir, String text ) throws IOException
	{
		try( FileWriter out = new FileWriter( new File( dir, PropertyEditor.FILENAME ) ) )
		{
			out.write( text );
		}
	}

	/**
	 * Reads the file back with Properties.load, so escapes are decoded as they are on start.
	 */
	private static Properties saved( File dir ) throws IOException
	{
		Properties properties = new Properties();
		try( FileInputStream in = new FileInputStream( new File( dir, PropertyEditor.FILENAME ) ) )
		{
			properties.load( in );
		}
		return properties;
	}
}
