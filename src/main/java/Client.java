/*
 * Runs a console client for a file storage service over a single TCP socket: it reads a login,
 * sends it, then loops on a numbered menu read from standard input. Every request starts with the
 * operation name written as a UTF string, followed by that operation's fields. The list, delete
 * and upload handlers then block reading the reply, so the input and output streams must stay in
 * step. Choosing 4 sends the logout tag and leaves the loop.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Client {

    public static void main(String[] args) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        System.out.print("Введите логин пользователя: ");
        String loginValue = reader.readLine();

        try(Socket clientSocket = new Socket(Constants.HOST, Constants.PORT)) {
            DataInputStream inputStream = new DataInputStream(clientSocket.getInputStream());
            DataOutputStream outputStream = new DataOutputStream(clientSocket.getOutputStream());

            // The login is sent without waiting for any reply, and the menu starts at once.
            login(loginValue, outputStream);

            while (true) {
                printMenu();

                // Text that is not an integer, including end of input, throws
                // NumberFormatException and ends the program. Integers other than 1 to 4 just show
                // the menu again.
                int number = Integer.valueOf(reader.readLine());
                System.out.println("--------------------------------------------");

                if (number == 1) {
                    getFilesList(inputStream, outputStream);
                }
                else if (number == 2) {
                    System.out.print("Введите имя файла: ");
                    String fileName = reader.readLine();
                    deleteFile(fileName, inputStream, outputStream);
                }
                else if (number == 3) {
                    System.out.print("Введите имя файла: ");
                    String fileName = reader.readLine();

                    // The path is checked locally before any request is written, so a missing file
                    // or a directory sends nothing and the streams stay in step.
                    File file = Paths.get(fileName).toFile();
                    if (!file.exists()) {
                        System.out.println("Введите имя существующего файла");
                        continue;
                    }

                    if (!file.isFile()) {
                        System.out.println("Введите имя файла");
                        continue;
                    }

                    sendFile(fileName, inputStream, outputStream);
                }
                else if (number == 4) {
                    logout(outputStream);
                    inputStream.close();
                    outputStream.close();
                    break;
                }
            }
        }
    }

    private static void printMenu() {
        System.out.println("--------------------------------------------");
        System.out.println("1) Список файлов в облаке");
        System.out.println("2) Удалить файл");
        System.out.println("3) Отправить файл");
        System.out.println("4) Выход");

        System.out.print("Введите номер пункта: ");
    }

    /**
     * Writes the LOGIN tag and then the login string, each length-prefixed by writeUTF.
     */
    private static void login(String loginValue, DataOutputStream outputStream) throws IOException {
        outputStream.writeUTF(TypeOperation.LOGIN.name());
        outputStream.writeUTF(loginValue);
        outputStream.flush();
    }

    private static void logout(DataOutputStream outputStream) throws IOException {
        outputStream.writeUTF(TypeOperation.LOGOUT.name());
        outputStream.flush();
    }

    private static void getFilesList(DataInputStream inputStream, DataOutputStream outputStream) throws IOException {
        outputStream.writeUTF(TypeOperation.FILES_LIST.name());
        outputStream.flush();

        // The reply is an int count followed by that many UTF names. A count of 0 prints a message
        // and reads nothing more.
        int countFiles = inputStream.readInt();

        if (countFiles == 0) {
            System.out.println("У вас нет файлов в облаке");
            return;
        }

        System.out.println("Список файлов:");
        for (int i = 0; i < countFiles; i++) {
            String fileName = inputStream.readUTF();
            System.out.println("\t" + fileName);
        }
    }

    private static void deleteFile(String fileName, DataInputStream inputStream, DataOutputStream outputStream) throws IOException {
        System.out.print("Удаление файла.... ");

        outputStream.writeUTF(TypeOperation.DELETE_FILE.name());
        outputStream.writeUTF(fileName);
        outputStream.flush();

        // Prints the server's text reply as is, so the success or failure wording comes from the
        // server.
        String response = inputStream.readUTF();
        System.out.println(response);
    }

    private static void sendFile(String fileName, DataInputStream inputStream, DataOutputStream outputStream) throws IOException {
        System.out.print("Отправка файла.... ");

        outputStream.writeUTF(TypeOperation.SEND_FILE.name());
        outputStream.writeUTF(fileName);
        outputStream.flush();

        // The size is written before the content so the bytes that follow have a known length: a
        // 1024-byte file sends 1024 as a long, then 1024 raw bytes.
        long fileSize = Files.size(Paths.get(fileName));
        outputStream.writeLong(fileSize);
        outputStream.flush();

        Files.copy(Paths.get(fileName), outputStream);
        outputStream.flush();

        // Blocks until the server answers, after the whole file has been copied.
        String response = inputStream.readUTF();
        System.out.println(response);
    }
}
