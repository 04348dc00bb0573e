package com.dalnonor.interaction;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class TestSerialisation {

   public static void main(String[] s) {
       List<Integer> integers = new ArrayList<>();

       for(int i =0; i < 40000; i++) {
           integers.add(i);
       }

       long t = System.currentTimeMillis();

       ByteArrayOutputStream bos = new ByteArrayOutputStream();
       ObjectOutputStream out = null;
       try {
           out = new ObjectOutputStream(bos);
           out.writeObject(integers);
           out.flush();
           byte[] yourBytes = bos.toByteArray();
           ByteBuffer byteBuffer = ByteBuffer.allocateDirect(yourBytes.length);
           byteBuffer.put(yourBytes);

           System.out.println("Time for serializing is:" +(System.currentTimeMillis() - t));
       } catch (Exception e) {
           // serialization failures are ignored
       }

       t = System.currentTimeMillis();
       ByteBuffer byteBuffer = ByteBuffer.allocateDirect(300000);
       for(int i =0; i < 40000; i++) {
           byteBuffer.putInt(i);
       }
       System.out.println("Time for serializing is:" +(System.currentTimeMillis() - t));


   }
}
