package com.baidu.bmq;

import java.util.HashMap;

/**
 * The library's start: a consumer subscribes to a destination, a producer sends each message to
 * it, and the consumer reads each one back, prints it and acknowledges it.
 *
 * Arguments: BROKER_URI USERNAME PASSWORD DESTINATION MESSAGE...
 */
public class Example {
    public static void main(String[] args) {
        if (args.length < 5) {
            System.out.println("usage: Example BROKER_URI USERNAME PASSWORD DESTINATION MESSAGE...");
            return;
        }
        String destination = args[3];
        try {
            BmqClient consumer = new BmqClient(args[0]);
            consumer.connect(args[1], args[2]);
            // The subscription is made before any send, so every message is pushed to this
            // consumer.
            consumer.subscribe(destination, new HashMap<String, Object>());

            BmqClient producer = new BmqClient(args[0]);
            producer.connect(args[1], args[2]);
            for (int i = 4; i < args.length; i++) {
                producer.send(destination, args[i].getBytes(), new HashMap<String, Object>());
            }

            // Reads exactly one frame per MESSAGE argument, in the order sent.
            for (int i = 4; i < args.length; i++) {
                BmqFrame message = consumer.readFrame();
                System.out.println("topic message " + message.get_topic_messageid() + ": " + new String(message.get_message()));
                consumer.ack(message);
            }

            consumer.unsubscribe(destination, new HashMap<String, Object>());
            consumer.disconnect();
            producer.disconnect();
        } catch (BmqException e) {
            // get_detail carries the broker's err_no:err_msg, such as "1:bad username or
            // password".
            System.out.println(e.getMessage() + " " + e.get_detail());
        }
    }
}
