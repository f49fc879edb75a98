/*
 * Turns a work's asset list into a self-contained binary file and back. prepare copies each
 * non-draft asset's identity and descriptive fields, along with the customer and site, into a new
 * Work with visit order switched on. encode writes a format tag, customer, site, asset count and
 * seven strings per asset through WorkStore.str. read loads the whole stream under the same size
 * cap and checks the tag. It then rebuilds the assets in the same field order and rejects empty
 * lists, protection values other than "I" or "II", and trailing bytes.
 */
package hu.dorlalix.keziszerszam.proba;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class AssetList {
    static final String EXTENSION=".ge-eszkozlista";
    /**
     * Size cap of 6 × 1024 × 1024 = 6291456 bytes, applied both while encoding and while reading.
     */
    private static final int MAX_BYTES=6*1024*1024;
    private static final String FORMAT="GE_HANDTOOL_ASSET_LIST_1";

    /**
     * Only the fields assigned below are carried over; any other asset state stays at what a new
     * Asset holds, and draft assets are left out entirely.
     */
    static HandtoolData.Work prepare(HandtoolData.Work source){
        HandtoolData.Work work=new HandtoolData.Work();work.customer=source.customer;work.site=source.site;work.useVisitOrder=true;
        for(HandtoolData.Asset source_asset:source.assets) if(!HandtoolData.isDraft(source,source_asset)){
            HandtoolData.Asset asset=new HandtoolData.Asset();
            asset.id=source_asset.id;asset.hasExplicitId=source_asset.hasExplicitId;
            asset.name=source_asset.name;asset.manufacturer=source_asset.manufacturer;asset.model=source_asset.model;
            asset.serial=source_asset.serial;asset.protection=source_asset.protection;
            asset.location=source_asset.location;
            work.assets.add(asset);
        }
        return work;
    }

    static byte[] encode(HandtoolData.Work source)throws IOException{
        HandtoolData.Work work=prepare(source);int count=work.assets.size();
        // The count is taken after drafts are dropped. The limit matches the one that read passes
        // to WorkStore.count.
        if(count<1||count>HandtoolData.MAX_ASSETS)throw new IOException("Nincs menthető eszközlista.");
        ByteArrayOutputStream result=new ByteArrayOutputStream();
        try(DataOutputStream out=new DataOutputStream(result)){
            WorkStore.str(out,FORMAT);WorkStore.str(out,work.customer);WorkStore.str(out,work.site);out.writeInt(count);
            for(HandtoolData.Asset asset:work.assets){
                // Field order here must match the reads in read: id, name, manufacturer, model,
                // serial, protection, location. hasExplicitId is not written.
                for(String value:new String[]{asset.id,asset.name,asset.manufacturer,asset.model,asset.serial,asset.protection,asset.location})WorkStore.str(out,value);
                // Checked after each whole asset, so the output can pass the cap by at most one
                // asset's strings before the throw.
                if(result.size()>MAX_BYTES)throw new IOException("Túl nagy eszközlista.");
            }
        }
        return result.toByteArray();
    }

    static HandtoolData.Work read(InputStream in)throws IOException{
        ByteArrayOutputStream buffer=new ByteArrayOutputStream();byte[] block=new byte[8192];int count;
        while((count=in.read(block))!=-1){
            // Checked before writing, so the buffer never exceeds the cap: at 6290000 bytes, an
            // 8192-byte block would reach 6298192 and is refused.
            if(buffer.size()+count>MAX_BYTES)throw new IOException("Túl nagy eszközlista.");
            buffer.write(block,0,count);
        }
        try(DataInputStream data=new DataInputStream(new ByteArrayInputStream(buffer.toByteArray()))){
            if(!FORMAT.equals(WorkStore.str(data)))throw new IOException("Válassz egy GE eszközlistát.");
            HandtoolData.Work work=new HandtoolData.Work();work.useVisitOrder=true;
            work.customer=WorkStore.str(data);work.site=WorkStore.str(data);
            // The same MAX_ASSETS limit that encode enforces is passed here as the upper bound for
            // the stored count.
            int assets=WorkStore.count(data,HandtoolData.MAX_ASSETS);
            if(assets==0)throw new IOException("Az eszközlista üres.");
            for(int index=0;index<assets;index++){
                HandtoolData.Asset asset=new HandtoolData.Asset();asset.setInventoryId(WorkStore.str(data));
                asset.name=WorkStore.str(data);asset.manufacturer=WorkStore.str(data);asset.model=WorkStore.str(data);
                asset.serial=WorkStore.str(data);asset.protection=WorkStore.str(data);asset.location=WorkStore.str(data);
                // One unknown protection class rejects the whole file rather than skipping that
                // asset.
                if(!asset.protection.equals("I")&&!asset.protection.equals("II"))throw new IOException("Ismeretlen érintésvédelmi osztály az eszközlistában.");
                work.assets.add(asset);
            }
            // Any byte left after the last asset means the file is not exactly what encode
            // produces, so it is rejected.
            if(data.read()!=-1)throw new IOException("Hibás eszközlistafájl.");
            return work;
        }
    }
}
