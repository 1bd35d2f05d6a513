package android.os;

/**
 * Stand-in for the device's "gpio" system service binder interface, which is part of the device's
 * firmware and cannot be had here: the four calls that GpioManager makes.
 */
public interface IGpioService {
    boolean Gpio_set_mode(int gpio, int mode) throws RemoteException;

    int Gpio_get_mode(int gpio) throws RemoteException;

    boolean Gpio_set_value(int gpio, int value) throws RemoteException;

    int Gpio_get_value(int gpio) throws RemoteException;
}
