// Stand-in for the app's backend: pushes to the passenger's RabbitMQ queue (<PassengerId>_<device_id>).
package standin.server;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class Pusher {

    private Connection connection;
    private Channel channel;

    /** Publishes the message to the default exchange with the queue's name as routing key. */
    void publish(String queue, Map<String, Object> message) {
        String body = Json.write(message);
        try {
            if (channel == null || !channel.isOpen()) {
                connect();
            }
            channel.queueDeclare(queue, true, false, false, null);
            channel.basicPublish("", queue, null, body.getBytes(StandardCharsets.UTF_8));
            System.out.println("[push] " + queue + " " + body);
        } catch (IOException | RuntimeException e) {
            System.out.println("[push] broker not reachable at localhost:5672 (" + e
                    + "), message to " + queue + " dropped: " + body);
            close();
        }
    }

    private void connect() throws IOException {
        close();
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("localhost");
        factory.setPort(5672);
        factory.setUsername("guest");
        factory.setPassword("guest");
        factory.setConnectionTimeout(3000);
        factory.setThreadFactory(runnable -> {
            Thread thread = new Thread(runnable, "stand-in amqp");
            thread.setDaemon(true);
            return thread;
        });
        connection = factory.newConnection();
        channel = connection.createChannel();
    }

    private void close() {
        try {
            if (connection != null) {
                connection.abort();
            }
        } catch (RuntimeException ignored) {
        }
        connection = null;
        channel = null;
    }
}
