/**
 * Holds the fixed network model: three lines, each a Region with its stations in line order, and
 * the transfers that join lines by station name. A station's minutes are the ride to the next
 * entry in the same list, so a line's end-to-end time is the sum over its list: 38 minutes over 18
 * stations on the first line, 23 over 12 on the second and 29 over 12 on the third. Every listed
 * coordinate lies inside the 800 by 500 world, with x from 7 to 729 and y from 12 to 487. Each
 * transfer adds 4 minutes.
 */
public class MetroData {
    /**
     * Set by each constructor call, so it refers to the most recently created MetroData and stays
     * null until one is built.
     */
    public static MetroData instance; // Singleton
    /**
     * Each station carries a name, the minutes to the next station of its line (0 at the end) and
     * x, y map coordinates in the 800 by 500 world that MapCanvas scrolls over.
     */
    Region[] regions = {
            new Region("Святошинско-Броварская",
                0xFF3300,
                new Station[]{
                    new Station("Академгородок", 2, 7, 177),
                    new Station("Житомирская", 3, 54, 232),
                    new Station("Святошин", 2, 103, 231),
                    new Station("Нивки", 2, 151, 230),
                    new Station("Берестейская", 3, 209, 234),
                    new Station("Шулявская", 2, 256, 256),
                    new Station("Политехнический институт", 3, 285, 276),
                    new Station("Вокзальная", 2, 314, 288),
                    new Station("Университет", 2, 352, 290),
                    new Station("Театральная", 2, 390, 286),
                    new Station("Крещатик", 3, 451, 311),
                    new Station("Арсенальная", 2, 486, 318),
                    new Station("Днепр", 2, 514, 312),
                    new Station("Гидропарк", 2, 557, 303),
                    new Station("Левобережная", 2, 598, 284),
                    new Station("Дарница", 2, 638, 263),
                    new Station("Черниговская", 2, 667, 248),
                    new Station("Лесная", 0, 729, 213)}),
            new Region("Куреневско-Красноармейская",
                0x0020DA,
                new Station[]{
                    new Station("Героев Днепра", 2, 395, 12),
                    new Station("Минская", 2, 394, 62),
                    new Station("Оболонь", 3, 391, 100),
                    new Station("Петровка", 2, 393, 160),
                    new Station("Тараса Шевченко", 2, 415, 207),
                    new Station("Контрактовая пл.", 2, 429, 233),
                    new Station("Почтовая пл.", 2, 440, 259),
                    new Station("Пл.Независимости", 2, 442, 308),
                    new Station("Пл.Льва Толстого", 2, 425, 362),
                    new Station("Республиканский стадион", 2, 413, 391),
                    new Station("Дворец Украина", 2, 418, 441),
                    new Station("Лыбедская", 0, 430, 487)}),
            new Region("Сырецко-Печерская",
                0x009737,
                new Station[]{
                    new Station("Дорогожичи", 4, 222, 172),
                    new Station("Лукьяновская", 5, 291, 206),
                    new Station("Золотые ворота", 2, 380, 283),
                    new Station("Дворец спорта", 2, 433, 364),
                    new Station("Кловская", 1, 449, 376),
                    new Station("Печерская", 1, 461, 394),
                    new Station("Дружбы народов", 3, 478, 429),
                    new Station("Выдубичи", 5, 495, 454),
                    new Station("Славутич", 2, 601, 480),
                    new Station("Осокорки", 2, 660, 465),
                    new Station("Позняки", 2, 690, 458),
                    new Station("Харьковская", 0, 726, 451)})};

    /**
     * Transfers link stations by name, so the names here must match the station names above
     * exactly; the last number is the minutes a change takes.
     */
    Transfer[] transfers = {
            new Transfer("Золотые ворота", "Театральная", 4),
            new Transfer("Пл.Льва Толстого", "Дворец спорта", 4),
            new Transfer("Пл.Независимости", "Крещатик", 4)};

    /**
     * Field initializers build the regions and transfers arrays before this body runs, so the data
     * is complete by the time this object is published through instance.
     */
    public MetroData(String id) {
        instance = this;
    }
}
