/*
 * Tests ThreadDialog against threads that the tests start themselves. The first waits for the
 * dialog's own refresh to list a worker, then presses Suspend, Resume, Kill and Close by label. It
 * checks them by whether the worker's counter moves, whether the worker dies, whether its row
 * drops out and whether the "Thread Updater" thread is gone. The other two call the private update
 * through reflection so that refreshes happen exactly when needed. Each test assumes the dialog's
 * component 1 is the thread list and component 2 is the button panel.
 */
package valnotia.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Frame;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;

import org.junit.Test;

public class ThreadDialogTest
{
	/**
	 * Volatile so the test thread sees the worker's increments.
	 */
	private volatile long count;

	@Test
	public void buttonsSuspendResumeAndKillTheSelectedThread() throws Exception
	{
		Thread worker = new Thread( "td-worker" )
		{
			public void run()
			{
				while( true )
				{
					count++;
					try
					{
						sleep( 5 );
					}
					catch( InterruptedException e )
					{}
				}
			}
		};
		worker.setDaemon( true );
		worker.start();
		ThreadDialog dialog = new ThreadDialog( new Frame() );
		dialog.setVisible( true );
		List list = ( List )dialog.getComponent( 1 );
		Panel buttons = ( Panel )dialog.getComponent( 2 );

		int row = -1;
		// Polls every 100 ms, for at most 5 seconds, until a refresh lists the worker.
		for( int tries = 0; row == -1 && tries < 50; tries++ )
		{
			Thread.sleep( 100 );
			row = rowOf( list, "td-worker" );
		}
		pick( list, row );

		press( buttons, "Suspend" );
		assertFalse( advances() );
		press( buttons, "Resume" );
		assertTrue( advances() );
		press( buttons, "Kill" );
		worker.join( 2000 );
		assertFalse( worker.isAlive() );
		// Gives the dialog's periodic refresh time to drop the dead thread's row.
		Thread.sleep( 2500 );
		assertEquals( -1, rowOf( list, "td-worker" ) );

		press( buttons, "Close" );
		assertFalse( dialog.isVisible() );
		// After Close, no thread named "Thread Updater" may remain.
		Thread.sleep( 500 );
		for( Thread thread : Thread.getAllStackTraces().keySet() )
			assertFalse( thread.getName().equals( "Thread Updater" ) );
		dialog.dispose();
	}

	@Test
	public void refreshKeepsTheSelectedThreadWhenRowsShift() throws Exception
	{
		Thread before = sleeper( "td-before" ), target = sleeper( "td-target" );
		ThreadDialog dialog = new ThreadDialog( new Frame() );
		List list = ( List )dialog.getComponent( 1 );
		refresh( dialog );
		pick( list, rowOf( list, "td-target" ) );
		// Ending td-before shifts the rows at the next refresh; the selection must follow
		// td-target by name.
		before.interrupt();
		before.join();
		refresh( dialog );
		assertEquals( rowOf( list, "td-target" ), list.getSelectedIndex() );
		press( ( Panel )dialog.getComponent( 2 ), "Kill" );
		target.join( 2000 );
		assertFalse( target.isAlive() );
		dialog.dispose();
	}

	@Test
	public void refreshListsAThreadThatEndsWhileItIsFormatted() throws Exception
	{
		Thread ending = sleeper( "td-ending" );
		ThreadDialog dialog = new ThreadDialog( new Frame() );
		List list = ( List )dialog.getComponent( 1 );
		Throwable[] thrown = new Throwable[ 1 ];
		Thread refresher = new Thread( () -> {
			try
			{
				refresh( dialog );
			}
			catch( Exception e )
			{
				thrown[ 0 ] = e;
			}
		} );
		// update enumerates the threads, then waits here at list.clear() while one of them ends
		synchronized( list )
		{
			// The refresher blocks on the list's lock, which this test holds. Once it is BLOCKED,
			// the ending thread is stopped, so it dies after the enumeration but before its row is
			// written.
			refresher.start();
			while( refresher.getState() != Thread.State.BLOCKED )
				Thread.sleep( 10 );
			ending.interrupt();
			ending.join();
		}
		refresher.join();
		assertNull( thrown[ 0 ] );
		// Character 66 starts the alive column, which must read false for the thread that ended.
		assertTrue( list.getItem( rowOf( list, "td-ending" ) ).substring( 66 ).startsWith( "false" ) );
		dialog.dispose();
	}

	private static Thread sleeper( String name )
	{
		Thread thread = new Thread( () -> {
			try
			{
				Thread.sleep( 60000 );
			}
			catch( InterruptedException e )
			{}
		}, name );
		thread.setDaemon( true );
		thread.start();
		return thread;
	}

	private static void refresh( ThreadDialog dialog ) throws Exception
	{
		// update takes no arguments and is not public, so it is opened with setAccessible.
		Method update = ThreadDialog.class.getDeclaredMethod( "update" );
		update.setAccessible( true );
		update.invoke( dialog );
	}

	private static void pick( List list, int row )
	{
		list.select( row );
		for( ItemListener l : list.getItemListeners() )
			l.itemStateChanged( new ItemEvent( list, ItemEvent.ITEM_STATE_CHANGED, list.getItem( row ), ItemEvent.SELECTED ) );
	}

	/**
	 * Waits 50 ms, then reports whether the counter moved during the next 300 ms.
	 */
	private boolean advances() throws InterruptedException
	{
		Thread.sleep( 50 );
		long before = count;
		Thread.sleep( 300 );
		return count != before;
	}

	private static int rowOf( List list, String name )
	{
		String[] rows = list.getItems();
		// The first 8 characters of a row are skipped; the name must follow, with a space after
		// it. Returns -1 when no row matches.
		for( int i = 0; i < rows.length; i++ )
			if( rows[ i ].substring( 8 ).startsWith( name + " " ) )
				return i;
		return -1;
	}

	private static void press( Panel buttons, String label )
	{
		for( Component c : buttons.getComponents() )
		{
			// Every component in the panel is cast to Button; an unknown label presses nothing.
			Button button = ( Button )c;
			if( button.getLabel().equals( label ) )
				for( ActionListener l : button.getActionListeners() )
					l.actionPerformed( new ActionEvent( button, ActionEvent.ACTION_PERFORMED, label ) );
		}
	}
}
