/*
 * Runs one Bluetooth RFCOMM session at a time with an instrument. start opens a socket and arms
 * connect and overall timeouts. On the single io thread it then connects, builds a ProjectProbe
 * and feeds socket input into it, while a timer thread ticks the same engine every 100 ms; both
 * threads hold the engine's lock. Sink callbacks reach the Listener on the main thread through
 * post. The Attempt held in active is the shared token: finish, cancel and destroy clear it, stop
 * its timers and close its socket, and only finish reports the outcome to the listener.
 */
package hu.dorlalix.keziszerszam.proba;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class BluetoothTransfer {
    interface Listener{
        void progress(String message);
        void listed(List<String> names, String selected, String activeSerial);
        void downloaded(List<HandtoolData.Record> records, String project, String serial, String fileName);
        void finished(boolean ok,String message);
    }

    /**
     * Per-attempt state; the flags are volatile because the io thread, the timer thread and the
     * main thread all read them.
     */
    private static final class Attempt{
        BluetoothSocket socket;
        volatile boolean cancelled,finished,connected;
        ProbeEngine engine;
        ScheduledFuture<?> connectTimeout,totalTimeout,tick;
    }

    private final Handler ui=new Handler(Looper.getMainLooper());
    private final ExecutorService io=Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService timers=Executors.newSingleThreadScheduledExecutor();
    /**
     * Null when idle; busy and the active==token check in finish both depend on it.
     */
    private volatile Attempt active;
    private volatile boolean closed;

    boolean busy(){return active!=null;}

    void start(BluetoothDevice device,String chosenProject,String chosenSerial,File directory,Listener listener)throws IOException{
        if(closed||busy())throw new IOException("Már folyamatban van egy művelet.");
        Attempt token=new Attempt();
        // Serial Port Profile (SPP) service UUID
        token.socket=device.createRfcommSocketToServiceRecord(UUID.fromString(ProbeUtils.SERIAL_UUID));
        // Set before the timeouts are scheduled, so a timeout that fires finds active==token and
        // is accepted by finish.
        active=token;
        // Fires after 15 s and does nothing once connect has returned.
        token.connectTimeout=timers.schedule(()->{
            if(!token.connected)finish(token,listener,false,"Kapcsolódási időtúllépés. Ellenőrizd a párosítást és zárd be a többi Metrel-appot.");
        },15,TimeUnit.SECONDS);
        // Overall limit: 100 s when no project is chosen, 610 s when one is.
        token.totalTimeout=timers.schedule(()->finish(token,listener,false,
                "A letöltés időkorlátja lejárt. A korábbi adatok megmaradtak."),
                chosenProject==null?100:610L,TimeUnit.SECONDS);
        post(token,()->listener.progress("Kapcsolódás a műszerhez…"));
        io.execute(()->{
            try{
                token.socket.connect();
                token.connected=true;
                // connect blocks, so a timeout or cancel may have ended the attempt meanwhile; the
                // engine is then never started.
                if(token.cancelled||token.finished)return;
                InputStream input=token.socket.getInputStream();
                OutputStream output=token.socket.getOutputStream();
                ProjectProbe engine=new ProjectProbe(chosenProject!=null,chosenProject,chosenSerial,new ProjectProbe.Sink(){
                    @Override public void send(byte[] bytes)throws IOException{
                        // Refusing to write after the attempt ends keeps the engine from using a
                        // closed socket.
                        if(token.cancelled||token.finished)throw new IOException("Megszakítva.");
                        output.write(bytes);output.flush();
                    }
                    @Override public void log(String message){}
                    @Override public void instrument(Map<Integer,String> serials){
                        post(token,()->listener.progress("Műszer azonosítva. Munkák lekérése…"));
                    }
                    @Override public void projects(List<String> projects,String project,String serial){
                        // Copied because the list is delivered later on the main thread.
                        ArrayList<String> copy=new ArrayList<>(projects);
                        post(token,()->listener.listed(copy,project,serial));
                    }
                    @Override public void progress(String message){post(token,()->listener.progress(message));}
                    @Override public void downloaded(Map<String,byte[]> files,String project,String serial,int index,int total)throws IOException{
                        // Data from any project or instrument other than the chosen pair is
                        // refused before anything is saved or decoded.
                        if(chosenProject==null||!chosenProject.equals(project)||!chosenSerial.equals(serial))
                            throw new IOException("A letöltés forrása eltért a kiválasztott munkától. Nem illesztettünk be mérési adatot.");
                        // The archive name comes from the content hash, so the same source data
                        // always maps to the same file name.
                        String hash=sourceHash(files,project,serial);
                        File archive=new File(directory,"source-"+hash+".zip");
                        ProjectArchive.write(archive,files,project,serial,index,total,
                                ()->!token.cancelled&&!token.finished&&!closed);
                        NativeMeasurements.Project source=NativeMeasurements.decode(files);
                        // Removes the first ROOT.length() characters of the project path to get
                        // the display name.
                        String name=project.substring(ProjectProbe.ROOT.length());
                        List<HandtoolData.Record> records=HandtoolData.decoded(source,hash,name,serial);
                        post(token,()->listener.downloaded(records,name,serial,archive.getName()));
                    }
                    @Override public void finish(boolean ok,String message){
                        BluetoothTransfer.this.finish(token,listener,ok,message);
                    }
                });
                token.engine=engine;
                // Started under the engine's lock because the tick timer below uses the same
                // monitor.
                synchronized(engine){engine.start(SystemClock.elapsedRealtime());}
                // First tick after 100 ms, then every 100 ms; ticks stop once the attempt ends.
                token.tick=timers.scheduleAtFixedRate(()->{synchronized(engine){
                    if(!token.finished&&!token.cancelled)engine.tick(SystemClock.elapsedRealtime());
                }},100,100,TimeUnit.MILLISECONDS);
                byte[] buffer=new byte[4096];
                // input.read blocks until data, end of stream or an error; closing the socket from
                // finish or cancel is what unblocks it.
                while(!token.cancelled&&!token.finished&&!engine.finished()){
                    int read=input.read(buffer);
                    synchronized(engine){
                        if(read<0){engine.disconnected();break;}
                        if(read>0&&!token.cancelled&&!token.finished)engine.feed(buffer,read,SystemClock.elapsedRealtime());
                    }
                }
            }catch(Exception exception){
                // After a cancel or finish, the error from the closed socket is expected and is
                // not reported.
                if(!token.cancelled&&!token.finished)finish(token,listener,false,
                        "A kapcsolat / letöltés nem sikerült: "+ProbeUtils.error(exception));
            }finally{
                // Runs on every exit path, so the tick timer stops and the socket closes even if
                // the loop ended on its own.
                if(token.tick!=null)token.tick.cancel(false);
                close(token);
            }
        });
    }

    /**
     * Drops queued UI actions once the transfer is destroyed or the attempt cancelled; finished
     * attempts are not checked, so finish's own report still arrives.
     */
    private void post(Attempt token,Runnable action){ui.post(()->{if(!closed&&!token.cancelled)action.run();});}

    /**
     * Synchronized so only the first caller marks the token finished; the active==token check
     * ignores late timeouts of an earlier attempt.
     */
    private synchronized void finish(Attempt token,Listener listener,boolean ok,String message){
        if(!token.cancelled&&!token.finished&&active==token){
            token.finished=true;active=null;
            if(token.connectTimeout!=null)token.connectTimeout.cancel(false);
            if(token.totalTimeout!=null)token.totalTimeout.cancel(false);
            if(token.tick!=null)token.tick.cancel(false);
            close(token);
            post(token,()->listener.finished(ok,message));
        }
    }

    /**
     * Ends the attempt without calling listener.finished; setting cancelled also silences every UI
     * action still queued for it.
     */
    void cancel(){
        Attempt token=active;
        if(token==null)return;
        token.cancelled=true;active=null;
        if(token.connectTimeout!=null)token.connectTimeout.cancel(false);
        if(token.totalTimeout!=null)token.totalTimeout.cancel(false);
        if(token.tick!=null)token.tick.cancel(false);
        close(token);
    }

    void destroy(){
        // closed is set first so that nothing posted afterwards runs, then both executors and all
        // queued main-thread messages are discarded.
        closed=true;cancel();timers.shutdownNow();io.shutdownNow();ui.removeCallbacksAndMessages(null);
    }

    private void close(Attempt token){
        try{token.socket.close();}catch(IOException ignored){}
    }

    /**
     * SHA-256 over the project path, the serial, then each name in ProjectProbe.FILES followed by
     * its contents, with a zero byte after the path, the serial and each name. Files outside FILES
     * do not affect the result; a missing one throws.
     */
    static String sourceHash(Map<String,byte[]> files,String projectPath,String serial)throws IOException{
        try{
            MessageDigest digest=MessageDigest.getInstance("SHA-256");
            digest.update(projectPath.getBytes(StandardCharsets.UTF_8));digest.update((byte)0);
            digest.update(serial.getBytes(StandardCharsets.UTF_8));digest.update((byte)0);
            for(String name:ProjectProbe.FILES){
                digest.update(name.getBytes(StandardCharsets.US_ASCII));digest.update((byte)0);
                byte[] content=files.get(name);
                if(content==null)throw new IOException("Hiányzó projektállomány.");
                digest.update(content);
            }
            StringBuilder text=new StringBuilder();
            // value&255 turns the signed byte into 0–255, so -1 becomes "ff"; 32 bytes give 64
            // lowercase hex characters.
            for(byte value:digest.digest())text.append(String.format(Locale.ROOT,"%02x",value&255));
            return text.toString();
        }catch(NoSuchAlgorithmException exception){throw new IOException(exception);}
    }
}
