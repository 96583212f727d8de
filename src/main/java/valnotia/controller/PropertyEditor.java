/*
 * Shows the JVM system properties in an AWT dialog and lets the user add, change and delete the
 * ones that were not present at startup. initializeProperties, which main runs before the dialog
 * exists, records the startup keys in c_DefaultProperties and merges a saved staroffice.properties
 * file into the system properties; isDefaultKey depends on that record. Each setVisible(true)
 * rebuilds two sorted lists from System.getProperties(), with startup keys in the upper list and
 * the rest in the lower, editable one. Set and delete change a clone, install it with
 * System.setProperties, write the non-startup entries back to the file and patch the lower list.
 * Each row is the key padded with spaces to a shared width, followed by the value in escaped form,
 * and getKeyValue splits rows back apart.
 */
package valnotia.controller;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class PropertyEditor extends Dialog implements ItemListener, ActionListener, TextListener
{
	private static final char[] hexDigit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	final static String FILENAME = "staroffice.properties";
	final static char DELEMITER = ' ';

	/**
	 * Names of the properties present when initializeProperties first ran. It stays null until
	 * then, so isDefaultKey, and with it setVisible(true) and every button or text event, needs
	 * initializeProperties to have run first.
	 */
	static Vector c_DefaultProperties = null;

	/**
	 * Replaced by the system properties on each setVisible(true), and by the edited clone after
	 * each set or delete that System.setProperties accepts. saveProperties writes from it.
	 */
	Properties m_Properties = new Properties();
	List m_DefaultList = new List();
	/**
	 * Only this list has an item listener, so selecting a startup row in m_DefaultList never fills
	 * the input fields.
	 */
	List m_List = new List();
	TextField m_KeyInput = new TextField();
	TextField m_ValueInput = new TextField();
	Button m_SetButton = new Button( "   set   " );
	Button m_DeleteButton = new Button( "  delete  " );
	Button m_OkButton = new Button( "   OK   " );
	/**
	 * Only its length is read. It is the column where values start in list rows, kept by
	 * actualizeDelemiterArray at the longest key length plus two.
	 */
	char[] m_Delemiters = new char[ 0 ];

	public PropertyEditor( Frame parent )
	{
		super( parent, "Java Property Editor" );
		Panel rootPanel = new Panel( new GridBagLayout() );
		rootPanel.setBackground( Color.lightGray );
		GridBagConstraints c = new GridBagConstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets( 10, 10, 0, 10 );

		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		m_DefaultList.setBackground( Color.white );
		rootPanel.add( m_DefaultList, c );

		m_List.setBackground( Color.white );
		rootPanel.add( m_List, c );
		c.weighty = 0;
		c.weightx = 0;

		c.gridwidth = GridBagConstraints.RELATIVE;
		rootPanel.add( new Label( "variable:" ), c );
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		m_KeyInput.setBackground( Color.white );
		rootPanel.add( m_KeyInput, c );

		c.weightx = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		rootPanel.add( new Label( "value:" ), c );
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		m_ValueInput.setBackground( Color.white );
		rootPanel.add( m_ValueInput, c );

		Panel buttonPanel = new Panel( new FlowLayout( FlowLayout.CENTER, 10, 0 ) );
		buttonPanel.add( m_SetButton );
		buttonPanel.add( m_DeleteButton );

		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets( 10, 10, 10, 0 );
		rootPanel.add( m_OkButton, c );

		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.EAST;
		rootPanel.add( buttonPanel, c );


		add( rootPanel );

		Font f = new Font( "Courier", Font.PLAIN, 10 );
		m_List.setFont( f );
		m_DefaultList.setFont( f );

		addWindowListener( new WindowAdapter()
		{
			public void windowClosing( WindowEvent ev )
			{			
				setVisible( false );
			}
		} );

		m_KeyInput.addTextListener( this );
		m_ValueInput.addTextListener( this );
		// a typed backslash is doubled so that the value stays in escaped form
		m_ValueInput.addKeyListener( new KeyAdapter()
		{
			public void keyReleased( KeyEvent e )
			{
				if( e.getKeyChar() == '\\' )
				{
					// By the time the key is released, one backslash is already before the caret.
					// A second one is inserted there and the caret is moved past it, so the field
					// holds \\, which convertOutToString turns back into one backslash when the
					// value is stored.
					int nPos = m_ValueInput.getCaretPosition();
					m_ValueInput.setText( m_ValueInput.getText().substring( 0, nPos ) + "\\" + m_ValueInput.getText().substring( nPos ) );
					m_ValueInput.setCaretPosition( ++nPos );
				}
			}
		} );
		// Both buttons stay disabled until setButtons, driven by the text listeners, sees a usable
		// key.
		m_SetButton.setEnabled( false );
		m_DeleteButton.setEnabled( false );

		m_OkButton.addActionListener( this );
		m_SetButton.addActionListener( this );
		m_DeleteButton.addActionListener( this );

		m_List.addItemListener( this );

		setSize( 500, 600 );
	}
	public void setVisible( boolean show )
	{
		if( show == true )
		{
			try
			{
				// If reading the system properties throws, for example a SecurityException, the
				// previous m_Properties is kept and listed.
				m_Properties = System.getProperties();
			}
			catch( Exception e )
			{}

			// The row width must be fixed before any row is built, because createListItem pads
			// against m_Delemiters.length.
			actualizeDelemiterArray();
			m_DefaultList.removeAll();
			m_List.removeAll();

			Enumeration names = m_Properties.propertyNames();
			while( names.hasMoreElements() == true )
			{
				String key = ( String )names.nextElement();
				if( isDefaultKey( key ) == true )
					addToList( m_DefaultList, key, m_Properties.getProperty( key ) );
				else
					addToList( m_List, key, m_Properties.getProperty( key ) );
			}
		}
		super.setVisible( show );
	}
	/**
	 * Resizes m_Delemiters only when the width changes. For example, a longest key
	 * "java.vm.version" of 15 characters gives 17, so values start at column 17. Rows that already
	 * exist are not re-padded here.
	 */
	protected void actualizeDelemiterArray()
	{
		int nMaxLength = getMaxKeyLength( m_Properties );
		if( nMaxLength != m_Delemiters.length )
		{
			m_Delemiters = new char[ nMaxLength ];
			for( int i = 0; i < nMaxLength; i++ )
				m_Delemiters[ i ] = DELEMITER;
		}
	}
	/**
	 * A null selection clears both fields, and the text listener then disables both buttons. The
	 * value is copied in the escaped form shown in the row.
	 */
	public void itemStateChanged( ItemEvent e )
	{
		String item = m_List.getSelectedItem();
		if( item != null )
		{
			String[] keyvalue = getKeyValue( item );
			m_KeyInput.setText( keyvalue[ 0 ] );
			m_ValueInput.setText( keyvalue[ 1 ] );
		}
		else
		{
			m_KeyInput.setText( "" );
			m_ValueInput.setText( "" );
		}
	}
	/**
	 * The first space-separated token is the key, and the remaining tokens are joined with single
	 * spaces as the value. For example, "a   x  y" gives {"a", "x y"}. An empty row gives two
	 * empty strings.
	 */
	protected String[] getKeyValue( String item )
	{
		String[] ret = new String[ 2 ];
		ret[ 0 ] = ret[ 1 ] = "";

		StringTokenizer tokens = new StringTokenizer( item, "" + DELEMITER );
		if( tokens.hasMoreTokens() )
			ret[ 0 ] = tokens.nextToken();
		if( tokens.hasMoreTokens() )
			ret[ 1 ] = tokens.nextToken();

		while( tokens.hasMoreTokens() == true )
			ret[ 1 ] = ret[ 1 ] + " " + tokens.nextToken();

		return ret;
	}
	public void actionPerformed( ActionEvent e )
	{
		if( e.getSource() == m_OkButton )
		{
			setVisible( false );
			return;
		}
		// Writing the trimmed text back fires textValueChanged, so the buttons are re-evaluated
		// against what will actually be stored.
		m_KeyInput.setText( m_KeyInput.getText().trim() );
		m_ValueInput.setText( m_ValueInput.getText().trim() );

		if( isDefaultKey( m_KeyInput.getText() ) )
			return;

		// Edits go to a clone, so if System.setProperties throws, m_Properties and the list stay
		// as they were. The value is unescaped before it is stored, so \t typed in the field is
		// stored as a tab.
		Properties hashtable = ( Properties )m_Properties.clone();

		if( e.getSource() == m_SetButton )
		{
			hashtable.put( m_KeyInput.getText(), convertOutToString( m_ValueInput.getText() ) );
		}
		else if( e.getSource() == m_DeleteButton )
		{
			hashtable.remove( m_KeyInput.getText() );
		}
		try
		{
			System.setProperties( hashtable );
			m_Properties = hashtable;
			// saveProperties swallows its own failures, so the list below is updated even when
			// nothing could be written.
			saveProperties();

			if( e.getSource() == m_SetButton )
			{
				// The row for this key is found by the prefix key plus one space. Keys with blanks
				// are rejected by setButtons, so this prefix matches only that key's rows. A match
				// is replaced in place; otherwise a new row is inserted in sorted position and
				// selected.
				String[] items = m_List.getItems();
				int itemno = -1;
				for( int i = 0; i < items.length; i++ )
					if( items[ i ].startsWith( m_KeyInput.getText() + DELEMITER ) )
						itemno = i;
				if( itemno != -1 )
				{
					m_List.replaceItem(
						createListItem( m_KeyInput.getText(), convertOutToString( m_ValueInput.getText() ) ),
						itemno );
				}
				else
					itemno = addToList( m_List, m_KeyInput.getText(), convertOutToString( m_ValueInput.getText() ) );
				m_List.select( itemno );
			}
			else if( e.getSource() == m_DeleteButton )
			{
				String[] items = m_List.getItems();
				for( int i = 0; i < items.length; i++ )
					if( items[ i ].startsWith( m_KeyInput.getText() + DELEMITER ) )
						m_List.remove( i );
			}
			// Re-pads every row of the lower list if the added or deleted key changed the longest
			// key length.
			updateDelemiters();
		}
		catch( Exception  ex )
		{}
		setButtons();
	}
	public void textValueChanged( TextEvent e )
	{
		setButtons();
	}
	/**
	 * Set needs a non-empty key without blanks that is not a startup key, plus a non-empty value.
	 * Delete needs the same key rules and the key's presence in the system properties. The thrown
	 * Exception routes the missing-key case into the same branch as a failing getProperty.
	 */
	protected void setButtons()
	{
		boolean bNotEmpty = ! m_KeyInput.getText().trim().equals( "" );
		boolean bNoBlanks = ( m_KeyInput.getText().trim().indexOf( ' ', 0 ) == -1 );
		boolean bNoSpecial = ! isDefaultKey( m_KeyInput.getText().trim() );
		if( bNotEmpty && bNoBlanks && bNoSpecial )
		{
			try
			{
				if( System.getProperty( m_KeyInput.getText() ) != null )
					m_DeleteButton.setEnabled( true );
				else
					throw new Exception();
			}
			catch( Exception nonExistentProperty )
			{
				m_DeleteButton.setEnabled( false );
			}
			m_SetButton.setEnabled( ! m_ValueInput.getText().trim().equals( "" ) );
		}
		else
		{
			m_DeleteButton.setEnabled( false );
			m_SetButton.setEnabled( false );
		}
	}
	/**
	 * Inserts by linear scan so rows stay ordered by String.compareTo on the whole row text,
	 * padding included, and returns the index for selection. For example, with rows "a  1" and "c
	 * 3", the row "b  2" goes to position 1.
	 */
	protected int addToList( List list, String strItem0, String strItem1 )
	{
		String items[] = list.getItems();
		String item = createListItem( strItem0, strItem1 );

		int pos = 0;
		while( ( pos < items.length ) && ( items[ pos ].compareTo( item ) < 0 ) )
			pos++;

		list.addItem( item, pos );
		return pos;
	}
	/**
	 * Only m_List is rewritten when the width changes.
	 */
	protected void updateDelemiters()
	{
		int nMaxLength = getMaxKeyLength( m_Properties );
		if( nMaxLength != m_Delemiters.length )
		{
			actualizeDelemiterArray();
			updateDelemiters( nMaxLength, m_List );
		}
	}
	/**
	 * The list is hidden while each row is rewritten, then shown again. Each value is unescaped
	 * before rebuilding because createListItem escapes it again.
	 */
	protected void updateDelemiters( int nMaxLength, List list )
	{
		list.setVisible( false );

		String[] items = list.getItems();
		for( int i = 0; i < items.length; i++ )
		{
			String[] keyvalue = getKeyValue( items[ i ] );
			list.replaceItem(
				createListItem( keyvalue[ 0 ], convertOutToString( keyvalue[ 1 ] ) ),
				i );
		}
		list.setVisible( true );
	}
	/**
	 * For example, with width 17 the key "a.b" (3 characters) gets 14 spaces before the escaped
	 * value.
	 */
	protected String createListItem( String strItem0, String strItem1 )
	{
		char[] delemiters = null;
		int nLength = m_Delemiters.length - strItem0.length();

		if( nLength > 0 )
		{
			delemiters = new char[ nLength ];
			for( int i = 0; i < nLength; i++ )
				delemiters[ i ] = DELEMITER;
		}
		else
		{
			// key too long: separate it from the value by a single delimiter
			delemiters = new char[ 1 ];
			delemiters[ 0 ] = DELEMITER;
		}
		return strItem0 + new String( delemiters ) + convertStringToOut( strItem1 );
	}
	protected static String convertStringToOut( String str )
	{
		StringBuffer out = new StringBuffer( str.length() );
		for( int i = 0; i < str.length(); i++ )
		{
			char c = str.charAt( i );
			switch( c )
			{
			case '\t':
				out.append( '\\' ); out.append( 't' );
				break;
			case '\n':
				out.append( '\\' ); out.append( 'n' );
				break;
			case '\r':
				out.append( '\\' ); out.append( 'r' );
				break;
			case '\\':
				out.append( '\\' ); out.append( '\\' );
				break;
			default:
				if ( ( c < 0x20 ) || ( c >= 0x7f ) )
				{
					out.append( '\\' ); out.append( 'u' );
					out.append( toHex( ( c >> 12 ) & 0xF ) );
					out.append( toHex( ( c >>  8 ) & 0xF ) );
					out.append( toHex( ( c >>  4 ) & 0xF ) );
					out.append( toHex( ( c >>  0 ) & 0xF ) );
				}
				else
					out.append( c );
			}
		}
		return out.toString();
	}
	protected static String convertOutToString( String str )
	{
		StringBuffer out = new StringBuffer( str.length() );
		if( str.length() <= 1 )
			return str;

		char c1 = 0;
		char c2 = str.charAt( 0 );
		for( int i = 0; i < str.length() - 1; i++ )
		{
			c1 = c2;
			c2 = str.charAt( i + 1 );

			if( c1 == '\\' )
			{
				if( c2 == '\\' )
					out.append( '\\' );
				else if( c2 == 't' )
					out.append( '\t' );
				else if( c2 == 'n' )
					out.append( '\n' );
				else if( c2 == 'r' )
					out.append( '\r' );
				else if( c2 == 'u' )
				{
					if( i + 6 <= str.length() )
					{
						int nValue = hexToInt( str.substring( i + 2, i + 6 ) );
						if( nValue != -1 )
						{
							out.append( (char)nValue );
							// Skips the four digits. With the i++ further down, the loop moves
							// past all six characters of the escape.
							i += 4;
							c2 = str.charAt( i + 1 );
						}
						else
							out.append( "\\u" );
					}
					else
						out.append( "\\u" );
				}
				else
				{
					out.append( '\\' );
					out.append( c2 );
				}
				// escape sequence ends the string
				if( i + 2 >= str.length() )
					break;
				i++;
				c2 = str.charAt( i + 1 );
			}
			else
				out.append( c1 );

			// The loop stops one character short, so the last character is added here once i
			// reaches the final pair.
			if( i == str.length() - 2 )
				out.append( c2 );
		}
		return out.toString();
	}
	/**
	 * Adds each digit, in either case, times 16 to the power (3 - position). For example, "00E9"
	 * gives 14*16+9 = 233. Any other length or any non-hex character gives -1, which
	 * convertOutToString treats as no escape.
	 */
	protected static int hexToInt( String str )
	{
		if( str.length() != 4 )
			return -1;

		int n = 0;
		char c;
		for( int i = 0; i < 4; i++ )
		{
			c = str.charAt( i );
			if( ( c >= 'A' ) && ( c <= 'F' ) )
				n += ( c - 'A' + 10 ) * Math.pow( 16, 3 - i );
			else if( ( c >= 'a' ) && ( c <= 'f' ) )
				n += ( c - 'a' + 10 ) * Math.pow( 16, 3 - i );
			else if( ( c >= '0' ) && ( c <= '9' ) )
				n += ( c - '0' ) * Math.pow( 16, 3 - i );
			else
				return -1;
		}
		return n;
	}
	private static char toHex( int nibble )
	{
		return hexDigit[ nibble & 0xF ];
	}

	/**
	 * The extra 2 leaves at least two spaces between the longest key and its value; an empty set
	 * gives 2.
	 */
	protected static int getMaxKeyLength( Properties hashtable )
	{
		Enumeration names = hashtable.propertyNames();
		int ret = 0;
		while( names.hasMoreElements() == true )
		{
			String key = ( String )names.nextElement();
			ret = Math.max( ret, key.length() );
		}
		return ret + 2;
	}
	protected static boolean isDefaultKey( String key )
	{
		Enumeration names = c_DefaultProperties.elements();
		while( names.hasMoreElements() == true )
			if( key.equals( names.nextElement() ) )
				return true;
		return false;
	}
	/**
	 * Only non-default keys are written. user.home is tried first, then java.home, the order in
	 * which initializeProperties reads them, and if both fail nothing is reported.
	 */
	protected void saveProperties()
	{
		Properties hashtable = new Properties();

		Enumeration names = m_Properties.propertyNames();
		while( names.hasMoreElements() == true )
		{
			String key = ( String )names.nextElement();
			if( isDefaultKey( key ) == false )
				hashtable.put( key, m_Properties.getProperty( key ) );
		}

		try
		{
			saveProperties( hashtable, System.getProperty( "user.home" ) );
			return;
		}
		catch( Exception e )
		{}

		try
		{
			saveProperties( hashtable, System.getProperty( "java.home" ) );
			return;
		}
		catch( Exception e )
		{}

	}
	/**
	 * A null path fails at endsWith, and the caller's catch of Exception then moves on to the next
	 * directory, just as it does for an IOException.
	 */
	protected static void saveProperties( Properties hashtable, String strPath ) throws IOException
	{
		if( strPath.endsWith( File.separator ) == false )
			strPath += File.separator;

		String filename = strPath + FILENAME;

		FileOutputStream fos = new FileOutputStream( filename );
		hashtable.save( fos, "properties");
		fos.flush();
		fos.close();
	}
	/**
	 * The startup key names are captured only once, on the first call. Saved entries are merged
	 * into a copy of the system properties only when their key is not a startup key, so the file
	 * cannot override a property that existed at startup. If cloning fails, the merge goes into an
	 * empty set that then replaces the system properties.
	 */
	private static void initializeProperties()
	{
		if( c_DefaultProperties == null )
		{
			c_DefaultProperties = new Vector();
			try
			{
				Enumeration names = System.getProperties().propertyNames();

				while( names.hasMoreElements() == true )
					c_DefaultProperties.addElement( names.nextElement() );
			}
			catch( Exception e )
			{}
		}

		Properties hashtable = new Properties();

		try
		{
			// java.home is read only when loading from user.home throws.
			loadProperties( hashtable, System.getProperty( "user.home" ) );
		}
		catch( Exception e )
		{
			try
			{
				loadProperties( hashtable, System.getProperty( "java.home" ) );
			}
			catch( Exception ee )
			{}
		}

		Properties oldProperties = new Properties();
		try
		{
			oldProperties = ( Properties )System.getProperties().clone();
		}
		catch( Exception ex )
		{}
		Enumeration names = hashtable.propertyNames();
		while( names.hasMoreElements() == true )
		{
			Object key = names.nextElement();
			if( isDefaultKey( ( String )key ) == false )
				oldProperties.put( key, hashtable.get( key ) );
		}
		System.setProperties( oldProperties );
	}
	/**
	 * Properties.load decodes the escapes that Properties.save wrote.
	 */
	protected static void loadProperties( Properties hashtable, String strPath ) throws IOException, ClassNotFoundException
	{
		if( strPath.endsWith( File.separator ) == false )
			strPath += File.separator;

		String filename = strPath + FILENAME;

		FileInputStream fis = new FileInputStream( filename );
		hashtable.load( fis );
		fis.close();
	}
	public static void main( String[] args )
	{
		// Must precede creating the dialog, because every isDefaultKey call needs
		// c_DefaultProperties.
		initializeProperties();
		// The frame is never shown; it only serves as the dialog's owner.
		Frame f = new Frame();
		Dialog d = new PropertyEditor( f );
		d.setVisible( true );
	}
}
