/*
 * Lists the JVM's active threads in an AWT dialog with one fixed-column row per thread. A
 * minimum-priority background thread refreshes the list and sleeps two seconds between refreshes;
 * it is started when the dialog is shown and stopped when it is hidden. Selecting a row enables
 * Kill, Suspend and Resume, which call stop, suspend or resume on the thread at that index of
 * threadList, filled by the latest refresh. Close hides the dialog.
 */
package valnotia.controller;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ThreadDialog extends Dialog
{
 private List list;
 /**
  * Row i of the list is threadList[i]. Entries past the count returned by Thread.enumerate stay
  * null.
  */
 private Thread[] threadList;
 /**
  * -1 means no row is selected.
  */
 private int selectedItem = -1;
 private Button killBtn,suspendBtn,resumeBtn,closeBtn;
 private UpdaterThread updaterThread;

 class UpdaterThread extends Thread
 {
  public UpdaterThread()
  {
   super("Thread Updater");
   setPriority(Thread.MIN_PRIORITY);
  }

  public void run()
  {
   while(true)
   {
    update();
    try
    {
     sleep(2000);
    }
    catch(InterruptedException e)
    {
    }
   }
  }
 }

 public ThreadDialog(Frame parent)
 {
  super(parent,"Threads");
  list=new List(10);
  Font font=new Font("Courier",Font.PLAIN,10);
  list.setFont(font);

  Label head=new Label(" No.    Thread Name                     Thread Group              Is Alive Priority");
  head.setFont(font);
  head.setBackground(Color.lightGray);

  addWindowListener(new WindowAdapter()
  {
   public void windowClosing(WindowEvent ev)
   {
    setVisible(false);
   }
  });

  killBtn=new Button("Kill");
  suspendBtn=new Button("Suspend");
  resumeBtn=new Button("Resume");
  closeBtn=new Button("Close");

  list.addItemListener(new ItemListener()
  {
   public void itemStateChanged(ItemEvent ev)
   {
    selectedItem=list.getSelectedIndex();
    enableButtons(selectedItem>-1);
   }
  });

  ActionListener buttonListener=new ActionListener()
  {
   public void actionPerformed(ActionEvent ev)
   {
    // Close works without a selection; the other buttons act only on a selected row.
    if(selectedItem>-1||ev.getActionCommand().equals("Close"))
    {
     String s=ev.getActionCommand();
     if(s.equals("Kill"))
     {
      threadList[selectedItem].stop();
     }
     else if(s.equals("Suspend"))
     {
      threadList[selectedItem].suspend();
     }
     else if(s.equals("Resume"))
     {
      threadList[selectedItem].resume();
     }
     else if(s.equals("Close"))
      setVisible(false);
    }
   }
  };

  killBtn.addActionListener(buttonListener);
  suspendBtn.addActionListener(buttonListener);
  resumeBtn.addActionListener(buttonListener);
  closeBtn.addActionListener(buttonListener);

  Panel btnPanel=new Panel(new GridLayout(2,2));
  btnPanel.add(suspendBtn);
  btnPanel.add(resumeBtn);
  btnPanel.add(killBtn);
  btnPanel.add(closeBtn);

  setLayout(new BorderLayout());
  add("North",head);
  add("Center",list);
  add("South",btnPanel);

  setSize(700,500);
 }

 public void setVisible(boolean flag)
 {
  try
  {
  if(flag)
  {
   // A new updater is started only when none is running, so showing the dialog again does not
   // start a second one.
   if(updaterThread==null)
   {
    updaterThread=new UpdaterThread();
    updaterThread.start();
   }
  }
  else
  {
   updaterThread.stop();
   updaterThread=null;
  }
  super.setVisible(flag);
  }
  catch(NullPointerException ex)
  {
  }
 }

 private void update()
 {
  Thread selected=selectedItem>-1&&selectedItem<list.getItemCount()?threadList[selectedItem]:null;
  // Thread.enumerate stores at most the array's length and returns how many it stored, so only
  // that many rows are built.
  threadList=new Thread[Thread.activeCount()];
  int max=Thread.enumerate(threadList);
  list.clear();
  selectedItem=-1;
  for(int i=0;i<max;i++)
  {
   Thread thread=threadList[i];
   // Fields are padded to columns 8, 40, 66 and 75 so they line up under the header in the
   // monospaced font. A longer field simply pushes the rest of the row to the right.
   String s=" "+i+". ";
   while(s.length()<8)
    s+=" ";
   s+=thread.getName()+" ";
   while(s.length()<40)
    s+=" ";
   ThreadGroup group=thread.getThreadGroup();
   // A thread that ended since enumerate has no group; its row shows none.
   s+=(group==null?"":group.getName())+" ";
   while(s.length()<66)
    s+=" ";
   s+=thread.isAlive()+" ";
   while(s.length()<75)
    s+=" ";
   s+=thread.getPriority();
   list.add(s);
   if(thread==selected)
    selectedItem=i;
  }
  // The selected thread, not its index, is kept across refreshes. The first row is selected by
  // default and when the selected thread is gone.
  if(selectedItem==-1&&max>0)
   selectedItem=0;
  list.select(selectedItem);
 }

 /**
  * Close is left enabled in every case.
  */
 private void enableButtons(boolean flag)
 {
  killBtn.setEnabled(flag);
  suspendBtn.setEnabled(flag);
  resumeBtn.setEnabled(flag);
 }
}
