import testNapi from 'libentry.so';

@Entry
@Component
struct Index {
  @State message: string = 'Hello World';
  private items: string[] = [];

  aboutToAppear(): void {
    // items is still empty here, so reading its first entry throws.
    this.message = `1 + 2 = ${testNapi.add(1, 2)}`;
    this.message += this.items[0].length;
  }

  build() {
    Column() {
      Text(this.message)
    }
  }
}
