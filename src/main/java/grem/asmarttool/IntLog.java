package grem.asmarttool;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

//---------------------------------------------
//Журналирование событий

public class IntLog
{
    /**
     * add() and getStr() take this lock; the other methods read and write the static fields without
     * it.
     */
    public static final Object lock = new Object();
    /**
     * Increases by one per added entry and resets to 0 on clear or resize, so pollers should watch
     * for any change, not only growth.
     */
    public static volatile long lastChangeCounter = 0;
    public static volatile int counter;
    /**
     * Ring of overCount slots: counter live entries run from start, and end is the next slot to
     * write. counter never exceeds needCount.
     */
    public static volatile StringBuilder[] arBuilder;
    public static volatile int needCount;
    /**
     * Always needCount+5, so even a size of 0 allocates 5 slots.
     */
    public static volatile int overCount;
    public static volatile int end;
    public static volatile int start;
    public static StringBuilder builder_get;
    public static final String EMPTY_STR = "";

    /**
     * While set, every add rewrites the whole log under key "log" in the "IntLog" prefs file.
     */
    public static boolean toFile; //сохранять все лог-записи в файл Preferences (via SharedPreferences)
    public static SharedPreferences shPref;
    public static SharedPreferences.Editor prefEditor;

    private static void chkPref(Context cont) //инициализация объекта настроек (только при включении сохранения в файл)
    {
        // shPref and the editor are created once; stopLogToFile nulls shPref so the next start
        // reopens them.
        if(shPref==null)
        {
            shPref=cont.getSharedPreferences("IntLog",Context.MODE_MULTI_PROCESS);
            prefEditor=shPref.edit();
        }
    }

    public static void startLogToFile(Context cont) //включить запись лога в файл настроек
    {
        if(!toFile)
        {
            toFile=!toFile;

            chkPref(cont); //при необходимости - создать объект для записи в файл настроек

            // Whatever the buffer already holds is written right away, not only later entries.
            if(counter!=0) //если в лог буфере уже накоплена инфа - её всё равно записать в файл настроек
            {
                prefEditor.putString("log",getStr());
                prefEditor.commit();
            }
        }
    }

    public static void stopLogToFile() //отключить запись лога в файл настроек
    {
        toFile=false;
        shPref=null;
    }

    //-------------------------------------
    private static void resetCounters(int newCount)
    {
        // The array is not reallocated here; old slot texts remain but are hidden because counter
        // is 0.
        needCount=newCount; //needCount - реальный размер, overCount - с запасом
        overCount=needCount+5;
        counter=0;
        start=0;
        end=0;
        lastChangeCounter=0;

        if(toFile) //при записи в файл настроек - очистить там запись
        {
            // Stores an empty string rather than removing the key.
            prefEditor.putString("log",EMPTY_STR);
            prefEditor.commit();
        };
    }

    //-------------------------------------
    private static void init(int newCount) //инициализовать/реинициализовать внутренности объекта лога
    {
        resetCounters(newCount);

        arBuilder=new StringBuilder[overCount]; //arBuilder - кольцевой массив с запасом
    }

    //-------------------------------------
    public static void clear() //очистить (reset) данные о записях
    {
        // Keeps the current size and array.
        resetCounters(needCount);
    }

    //-------------------------------------
    public static void setSize(int newSize) //изменить размер массива записей (логически)
    {
        if(arBuilder==null)init(newSize); //если объект еще не создавался - создать заново по новому размеру
        else if(newSize!=needCount) //иначе - создать новый внутренний объект и скопировать в него старые данные !!!
        {
            int tempOverCount=overCount; //копирование старых данных объекта
            int tempCounter=counter;
            int tempEnd=end;
            StringBuilder[] tempArBuilder=arBuilder;

            // init replaces the array and zeroes the counters, so the old state has to be saved
            // first. With toFile set, it also blanks the stored log.
            init(newSize); //сам сброс объекта лога до новых данных
            // With size 0 the log stays empty.
            if(newSize!=0)
            {
                //---------!!!копирование старых данных из копии в целевой объект!!!----------
                if(tempCounter>newSize)tempCounter=newSize; //копируются только последние записи
                // Walks back from the old end, wrapping to tempOverCount-1. With old end 2, 4
                // entries and 155 slots, old slots 1,0,154,153 land in new slots 3,2,1,0.
                for(int i=tempCounter-1;i>=0;i--)
                {
                    --tempEnd; //копирование с конца
                    if(tempEnd<0)tempEnd=tempOverCount-1;
                    arBuilder[i]=new StringBuilder(tempArBuilder[tempEnd]);
                }

                //-------копирование счетчиков--------------
                end=tempCounter;
                counter=tempCounter;

                if(toFile) //при записи в файл настроек - перезаписать там данные
                {
                    prefEditor.putString("log",getStr());
                    prefEditor.commit();
                }
            }
        }
    }

    private static void buildTimeStamp(final StringBuilder builder)
    {
        final Calendar clndr = Calendar.getInstance();
        // Prefix is day/month/two-digit year, "*", then hours:minutes:seconds.milliseconds in
        // parentheses, followed by a space.
        builder.append(String.format("(%1$td/%1$tm/%1$ty*%1$tT.%1$tL) ",clndr));
    }

    public static void add(String add_str) //добавить в лог элемент
    {
        synchronized(lock)
        {
            // First use without setSize gives 150 entries (155 slots).
            if(arBuilder==null)init(150);
            // Size 0 drops messages so counter stays 0.
            if(needCount==0)return; //не добавляем пустоту- так и counter будет верный... (!)

            // A null message is logged as a marker text instead of failing.
            if(add_str==null)add_str="!!![IntLog]: log string == null!!!";

            //-------add the log-message to array`s end--------------
            if(arBuilder[end]==null)arBuilder[end]=new StringBuilder(add_str.length()+16); //для новых записей - дать новые StringBuilder`s более близко на нужный размер
            // Clears the recycled text before the new timestamp goes in.
            arBuilder[end].setLength(0);

            buildTimeStamp(arBuilder[end]); //в начало идёт время-строка
            try
            {
                arBuilder[end].append(add_str);
            }
            catch(Exception e)
            {
                // On failure the slot holds only the marker, without a timestamp.
                arBuilder[end]=new StringBuilder("!!![IntLog]: can`t add log string!!!");
            }

            //-------обновить внутренние счетчики--------------
            if(counter<needCount)counter++;
            else start++;

            if(start>=overCount)start=0;
            end++;
            if(end>=overCount)end=0;

            //-------обновить счетчик изменений лога--------------
            lastChangeCounter++;

            //-------при записи в файл настроек - перезаписать там свежие данные--------------
            if(toFile)
            {
                // Rewrites the whole log on every add, so the cost grows with log size.
                prefEditor.putString("log",getStr());
                prefEditor.commit();
            }
        }
    }

    public static String getStr() //возвращает полный лог в виде строки
    {
        synchronized(lock)
        {
            if(counter==0)return EMPTY_STR;

            // builder_get is shared across calls; only the returned String stays stable.
            if(builder_get==null)builder_get=new StringBuilder(); //один экземпляр на класс
            builder_get.setLength(0);
            //----------------
            int tempStart=start;
            // Oldest to newest, each entry ending with a newline.
            for(int out_count=0;out_count<counter;out_count++)
            {
                builder_get.append(arBuilder[tempStart]).append("\n");
                tempStart++;
                if(tempStart>=overCount)tempStart=0;
            }

            return builder_get.toString();
        }
    }

    public static long getChangeCounter() //функция для опроса изменений лога
    {
        return lastChangeCounter;
    }

    //------------------------------------------------------
    //--------------------send log via Intent---------------
    //------------------------------------------------------
    private static void getDeviceInfo(final StringBuilder builder)
    {
        builder.append("BRAND: ").append(android.os.Build.BRAND).append("\n");
        builder.append("MODEL: ").append(Build.MODEL).append("\n");
        builder.append("DISPLAY: ").append(Build.DISPLAY).append("\n");
        builder.append("FINGERPRINT: ").append(Build.FINGERPRINT).append("\n");
        builder.append("HARDWARE: ").append(Build.HARDWARE).append("\n");
        builder.append("RELEASE: ").append(Build.VERSION.RELEASE).append("\n");
        builder.append("SDK_INT: ").append(Build.VERSION.SDK_INT).append("\n");
    }

    //------------------------------------------------------
    private static void getAppInfo(final Context context, final StringBuilder builder)
    {
        // If the package lookup throws, the exception is ignored and empty values are reported.
        String packageName="";
        String versionCode="";
        String versionName="";
        try
        {
            PackageManager pm=context.getPackageManager();
            PackageInfo pi=pm.getPackageInfo(context.getPackageName(),0);
            packageName=pi.packageName;
            versionCode=String.valueOf(pi.versionCode);
            versionName=pi.versionName;
        }
        catch(Exception e) {}

        //---------------------------------
        builder.append("packageName: ").append(packageName).append("\n");
        builder.append("versionCode: ").append(versionCode).append("\n");
        builder.append("versionName: ").append(versionName).append("\n");
    }

    //------------------------------------------------------
    public static void send(Context context,String addr,String subj,String text)
    {
        final StringBuilder tmpBuilder=new StringBuilder();

        tmpBuilder.append("----------device info----------").append("\n");
        getDeviceInfo(tmpBuilder);
        tmpBuilder.append("-----------app info------------").append("\n");
        getAppInfo(context,tmpBuilder);
        tmpBuilder.append("-------------------------------").append("\n");

        // Optional text goes between the info header and the log.
        if((text!=null)&&(text.length()!=0))tmpBuilder.append(text).append("\n");
        tmpBuilder.append(getStr());

        Intent emailIntent=new Intent();

        emailIntent.setType("text/plain");
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_TEXT,tmpBuilder.toString());

        if((subj!=null)&&(subj.length()>0))emailIntent.putExtra(Intent.EXTRA_SUBJECT,subj);
        // EXTRA_EMAIL must be a String array; extras are added only when non-empty.
        if((addr!=null)&&(addr.length()>0))emailIntent.putExtra(Intent.EXTRA_EMAIL,new String[]{addr});

        // Required when context is not an Activity, as from a service.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(emailIntent);
    }

    //-------------------------------------------------------------
    public static String getFirstExceptionTrace(Throwable th)
    {
        String tmp="";
        if(th!=null)
        {
            // Reports the innermost cause, not the wrapper.
            th=getFirstException(th);

            StringWriter sw=new StringWriter();
            PrintWriter pw=new PrintWriter(sw);
            th.printStackTrace(pw);
            tmp=sw.toString();
        }

        return tmp;
    }

    public static String getFirstExceptionShortTrace(Throwable th)
    {
        String tmp="";
        if(th!=null)
        {
            th=getFirstException(th);
            StackTraceElement[] trace=th.getStackTrace();
            // Picks the first frame from this app's package, found via IntLog's own package name.
            final String catch_name=IntLog.class.getPackage().getName();
            boolean flg=false;
            for(StackTraceElement tr:trace)
            {
                tmp=tr.toString();
                if(tmp.contains(catch_name))
                {
                    flg=true;
                    break;
                }
            }

            // If no frame matched, tmp holds the last frame and is discarded here.
            if(flg)tmp=getFirstExceptionShortInfo(th)+"\nat "+tmp;
            else tmp=getFirstExceptionShortInfo(th);
        }
        return tmp;
    }

    //-------------------------------------------------------------
    public static String getFirstExceptionShortInfo(Throwable th)
    {
        String tmp="";
        if(th!=null)
        {
            th=getFirstException(th);
            // A null message prints as "null".
            tmp=th.getClass().getName()+": "+th.getMessage();
        }
        return tmp;
    }

    //-------------------------------------------------------------
    public static Throwable getFirstException(Throwable thr)
    {
        Throwable th=thr;
        if(th!=null)
        {
            // Follows getCause() down to the deepest throwable; a null argument is returned as is.
            while(true)
            {
                Throwable thTemp=th.getCause();
                if(thTemp!=null)th=thTemp;
                else break;
            }
        }
        return th;
    }
}
