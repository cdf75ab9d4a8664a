import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

/**
 * Stand-in for the file cloud's server, which this project does not have: written from the client's
 * side of the protocol, it keeps each login's files in a folder of its own under the storage folder
 * given as the first argument.
 */
public class Server {

    public static void main(String[] args) throws IOException {
        Path storage = Paths.get(args.length > 0 ? args[0] : "storage");

        try(ServerSocket serverSocket = new ServerSocket(Constants.PORT, 50, InetAddress.getByName(Constants.HOST))) {
            System.out.println("Сервер запущен на порту " + Constants.PORT);
            while (true) {
                Socket socket = serverSocket.accept();
                new Thread(() -> serve(socket, storage)).start();
            }
        }
    }

    // Serves one connection until LOGOUT or until the client goes away.
    private static void serve(Socket socket, Path storage) {
        try(socket) {
            DataInputStream inputStream = new DataInputStream(socket.getInputStream());
            DataOutputStream outputStream = new DataOutputStream(socket.getOutputStream());
            Path folder = null;

            while (true) {
                TypeOperation operation = TypeOperation.valueOf(inputStream.readUTF());

                if (operation == TypeOperation.LOGIN) {
                    folder = Files.createDirectories(storage.resolve(inputStream.readUTF()));
                }
                else if (operation == TypeOperation.LOGOUT) {
                    return;
                }
                else if (operation == TypeOperation.FILES_LIST) {
                    List<Path> files;
                    try(Stream<Path> list = Files.list(folder)) {
                        files = list.sorted().toList();
                    }
                    outputStream.writeInt(files.size());
                    for (Path file : files) {
                        outputStream.writeUTF(file.getFileName().toString());
                    }
                }
                else if (operation == TypeOperation.DELETE_FILE) {
                    boolean deleted = Files.deleteIfExists(folder.resolve(inputStream.readUTF()));
                    outputStream.writeUTF(deleted ? "Файл удалён" : "Такого файла нет");
                }
                else if (operation == TypeOperation.SEND_FILE) {
                    // The client sends the path as typed; only its last part names the stored file.
                    Path file = folder.resolve(Paths.get(inputStream.readUTF()).getFileName());
                    long fileSize = inputStream.readLong();
                    Files.write(file, inputStream.readNBytes(Math.toIntExact(fileSize)));
                    outputStream.writeUTF("Файл сохранён");
                }
                outputStream.flush();
            }
        }
        catch (IOException e) {
            // The client went away; its connection ends here.
        }
    }
}
